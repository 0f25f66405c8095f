package bratenia.utils.fxthread;

/**
 * A {@link Callback2} whose job is named execute and whose requests are named schedule.
 */
public abstract class CoalescingCallback extends Callback2
{
    public abstract void execute();

    /**
     * Final, so subclasses put their work in execute only.
     */
    @Override
    public final void call()
    {
        execute();
    }

    public final void schedule()
    {
        invoke();
    }
}
