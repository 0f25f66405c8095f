package bratenia.ccma.simulator.overlay;

/**
 * Listens for invalidation events from SpinLinesCache.
 */
public interface LineCacheListener
{
  /**
   * Triggered when a spin system line property has changed.
   *
   * @param spinsys Spin System index.
   */
  public void onLineInvalidated( int spinsys );

  /**
   * Triggered when all spin system lines need to be reset.
   */
  public void onInvalidatedAll();
}
