/*
 * Sidebar buttons whose validity check rejects null and identity filters and, when an existing
 * effect is being edited, an unchanged one.
 */
package bratenia.ccma.modulet;

import bratenia.ccma.a.e.h.effect.CorrectionFilter;

public class ChangeGuardButtons<M extends CorrectionFilter> extends ModuletButtons<M>
{

    public ChangeGuardButtons (Modulet<M> owner)
    {
        super(owner);
    }

    @Override
    protected boolean isValidModel (M model)
    {
        boolean valid = model != null;
        // The cast requires the owner to be an EffectModulet; an index of -1 skips the comparison
        // with the initial model.
        if (valid && ((EffectModulet) getModulet()).getEffectIndex() >= 0) {
            valid = !getModulet().getInitialModel().equals(model);
        }
        if (valid) {
            valid = !model.isIdentity();
        }
        return valid;
    }

}
