/*
 * An editor tab for a single line-broadening effect on the spectrum shown in the overlay lines
 * tab. The starting model is either an existing effect from the spectrum's effect list or a new
 * one. The constant pane is built on the FX thread and also acts as the tab's button bar. Model
 * changes are pushed into the pane through onModelChanged. On acceptance, logAccepted turns the
 * current model into a LineBroadeningEffectCommand, held as the pending undo.
 */
package bratenia.ccma.f.f.broadening;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.a.a.effects.LineBroadeningEffectCommand;
import bratenia.ccma.modulet.EffectModulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.utils.fxthread.FxSupplier;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

/**
 * Provides a way for the user to set the line broadening constant.
 *
 */
public class BroadeningTab extends EffectModulet<LineBroadening> {

	private final ProcessorModule parent;
	private final BroadeningConstantPane pane;

	public BroadeningTab(ProcessorModule module, int index) {
		// resolveConstant is static because it runs inside the super call, before any field of
		// this tab is set.
		super(module, resolveConstant(module.getOverlayLinesTab().getSpectrum(), index), Messages.moduletLBroadeningModelName$, index);
		parent = module;
		Preconditions.checkNotNull(module.getOverlayLinesTab().getSpectrum());
		// The pane is built through an FxSupplier, so evaluate() returns the pane created by
		// compute on the FX thread.
		FxSupplier<BroadeningConstantPane> ff = new FxSupplier<BroadeningConstantPane>() {
			@Override
			public BroadeningConstantPane compute() {
				return new BroadeningConstantPane(BroadeningTab.this);
			}
		};
		pane = ff.evaluate();
	}

	/**
	 * A non-negative index edits the effect already at that position, and the cast fails if that
	 * effect is not a LineBroadening. A negative index starts a new effect with constant 0.5 in
	 * the spectrum's domain.
	 */
	private static LineBroadening resolveConstant(Spectrum2 loaded, int index) {
		LineBroadening result;
		if (index >= 0) {
			result = (LineBroadening) loaded.getEffects().effectAt(index);
		} else {
			result = new LineBroadening(0.5, loaded.getDomain());
		}
		return result;
	}

	@Override
	protected void cleanUp() {
		// Disposing the pane removes its text listener and action handler before the base cleanup
		// runs.
		pane.dispose();
		super.cleanUp();
	}

	protected BroadeningConstantPane getPane() {
		return pane;
	}

	@Override
	protected void logAccepted(String extra) {
		LineBroadening model = getCurrentModel();
		// The model's own description is logged in place of the passed text, and the command
		// records the effect index so it updates the right slot.
		super.logAccepted(model.describe());
		assert ! model.isTimeDomain();

		LineBroadeningEffectCommand command = new LineBroadeningEffectCommand(parent, model, getEffectIndex());
		setPendingUndo(command);
	}

	@Override
	protected void onModelChanged() {
		// The pane writes to JavaFX controls, so this must run on the FX thread.
		FxThread.assertThread(true);
		pane.updateFromModel();
	}

	@Override
	protected ModuletButtons createButtons() {
		// The pane extends ChangeGuardButtons, so it serves directly as the button set.
		return getPane();
	}

}
