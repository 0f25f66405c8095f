/*
 * Controller that OverlaySettings returns from both its connector methods; accepts defers
 * unchanged to the base class.
 */
package bratenia.ccma.profiler.overlay;

import bratenia.ccma.a.a.c.profile.MetaProfileController;

public final class SettingsFilter extends MetaProfileController
{
  public SettingsFilter(OverlaySettings model)
  {
    super(model);
  }

  @Override
  protected boolean accepts(Object c)
  {
    return super.accepts(c);
  }
}
