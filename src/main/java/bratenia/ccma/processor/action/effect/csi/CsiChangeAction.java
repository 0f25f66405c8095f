/*
 * Undoable command that sets the spectrum's CalibrationPeak and shifts every meta profile by the
 * resulting change in offset ppm. A peak equal to the current one cancels the task. Otherwise the
 * inverse is a CsiChangeAction carrying the previous peak, with the redo flag flipped.
 */
package bratenia.ccma.processor.action.effect.csi;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.XformProfile;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.fxthread.FxThread;

public final class CsiChangeAction extends BackgroundTask {
  private final CalibrationPeak targetState;
  private ProcessorModule context;
  /**
   * Set only when run changes the calibration; it stays null on cancel, and createInverse returns
   * it as is.
   */
  private CsiChangeAction undoAction;

  public CsiChangeAction(final ProcessorModule context, final CalibrationPeak targetState) {
    this(context, targetState, false);
  }

  private CsiChangeAction(final ProcessorModule context, final CalibrationPeak targetState,
      final boolean isRedo) {
    super(true, true, isRedo);
    checkNotNull(context);
    checkNotNull(targetState);
    this.context = context;
    this.targetState = targetState;

    setUndoName(Messages.changeCSIUndoMenuName$);
    setRedoName(Messages.changeCSIRedoMenuName$);
  }

  @Override
  public void run() {
    super.run();
    FxThread.assertThread(true);
    final OverlayLinesTab overlayLinesTab = this.context.getOverlayLinesTab();
    final Spectrum2 spectrum = overlayLinesTab.getSpectrum();
    final CalibrationPeak currentCalibrationPeak = spectrum.getCalibration();
    if (currentCalibrationPeak.equals(this.targetState)) {
      setCancelled(true);
    } else {
      this.undoAction = new CsiChangeAction(this.context, currentCalibrationPeak, !isUndo());
      // The offset is read before and after setCalibration, and the difference is the shift. If
      // the offset goes from 2.0 to 2.5 ppm, each profile is shifted by -0.5.
      final double oldPpm = spectrum.getOffsetPpm();
      spectrum.setCalibration(this.targetState);
      this.context.getOverlayLinesTab().beginUpdate("thisclass");
      // Each profile is replaced by a shifted MetaProfile built from the stored one. The update is
      // bracketed by beginUpdate and endUpdate with a fixed key.
      for (int i = overlayLinesTab.getMetaProfiles().size() - 1; i >= 0; i--) {
        final MetaProfile newMeta = new MetaProfile(overlayLinesTab.getMetaProfiles().get(i));
        ((XformProfile) newMeta).shiftFreq(oldPpm - spectrum.getOffsetPpm());
        // The profile at index 0, stored last, is stored back through setMetaProfile, which
        // shows it; the others take their shifted copy in place.
        if (i == 0) {
          overlayLinesTab.setMetaProfile(newMeta);
        } else {
          overlayLinesTab.getMetaProfiles().set(i, newMeta);
        }
      }
      this.context.getOverlayLinesTab().endUpdate("thisclass");
      // The document is marked as needing a save only on the branch where the calibration changed.
      overlayLinesTab.setSaveNeeded(true);
    }
  }

  @Override
  public Command createInverse() {
    return this.undoAction;
  }
}
