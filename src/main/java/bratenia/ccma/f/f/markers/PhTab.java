/*
 * Lets the user edit a spectrum's pH and its uncertainty as an immutable PhModel, previewing each
 * edit live on the overlay spectrum and turning an accepted edit into a pending undo command.
 * PhTabController supplies the fields and buttons, and PhMarkerLayer draws the indicator markers.
 * On each model change, onModelChanged refreshes both and then writes the model into the spectrum.
 * The pre-edit model is kept in originalModel and written back at most once, on accept, cancel or
 * close. That puts the old values back in the spectrum before the undo command is built from them.
 */
package bratenia.ccma.f.f.markers;

import bratenia.ccma.adjust.command.PhChangeCommand;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.experiment.PhIndicator;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.widget.Widget;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.f.a.a.a.ph.ChangePHCommand;
import bratenia.ccma.modulet.Modulet;
import bratenia.ccma.modulet.ModuletButtons;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

public class PhTab extends Modulet<PhTab.PhModel> {

    private final PhTabController controller;
    private final PhMarkerLayer indicatorWidget;
    /**
     * Pre-edit model used to undo the live preview; restoreOriginalModel sets it to null, so later
     * restore calls do nothing.
     */
    private PhTab.PhModel originalModel = getInitialModel();

    public PhTab(final ProcessorModule processor) {
        super(processor,
                createModel(processor.getOverlayLinesTab().getSpectrum()),
                Messages.moduletPhModelName$);

        controller = new PhTabController(this);
        indicatorWidget = new PhMarkerLayer(this);
    }

    /**
     * Seeds the model from the spectrum's current pH and uncertainty, so the first state shown
     * matches the spectrum.
     */
    private static PhTab.PhModel createModel(Spectrum spectrum) {
        return new PhTab.PhModel(spectrum.getPh(), spectrum.getPhUncertainty());
    }

    @Override
    protected void collectModules() {
        // Closing the tab by any path ends here, so the live preview is undone here as well.
        restoreOriginalModel();
        indicatorWidget.dispose();
        controller.dispose();
        super.collectModules();
    }

    @Override
    protected Set<Widget> getAddedNodes() {
        // The marker layer is the one node this tab adds to the view, and collectModules disposes
        // of it.
        return ImmutableSet.<Widget>of(indicatorWidget);
    }

    protected PhTabController getController() {
        return controller;
    }

    @Override
    protected void logAccepted(final java.lang.String commandName) {
        // Restoring first puts the pre-edit values back into the spectrum; it also nulls
        // originalModel, so the later collectModules call does not restore a second time.
        restoreOriginalModel();

        PhTab.PhModel model = getCurrentModel();
        super.logAccepted(model.getDescription());
        // An accepted model is expected to differ from the one the tab started with.
        assert !(getInitialModel().equals(model));

        // These reads give the pre-edit values because of the restore above; the pH comparison
        // below is exact on doubles, so any difference, however small, takes the from/to branch.
        final double ph = getApp().getOverlayLinesTab().getSpectrum().getPh().getValue();
        final double t = getApp().getOverlayLinesTab().getSpectrum().getPhUncertainty();
        final double newPh = model.getPh().getValue();
        final double newT = model.getUncertainty();

        // If the pH hasn't changed, just change the uncertainty
        if (ph == newPh) {
            setPendingUndo(new ChangePHCommand(getApp(), model.getPh(), model.getUncertainty()));
        // If the pH has changed, change it
        } else {
            Log.debug(true, "trying to change t from " + ph + " to " + newPh);
                setPendingUndo(
                        PhChangeCommand.create(getApp(),
                        ph, t, // From
                        newPh, newT)); // To
        }
    }

    @Override
    protected void onCancel() {
        restoreOriginalModel();
        super.onCancel();
    }

    /**
     * Writes originalModel back into the spectrum at most once; if the spectrum is null, the saved
     * model is still dropped.
     */
    private void restoreOriginalModel() {
        if (originalModel != null) {
            Spectrum spectrum = getApp().getOverlayLinesTab().getSpectrum();
            if (spectrum != null) {
                spectrum.setPh(originalModel.getPh());
                spectrum.setPhUncertainty(originalModel.getUncertainty());
            }
            originalModel = null;
        }
    }

    @Override
    protected Iterable<Double> getZoomPoints() {
        // Collects, in sample points, every peak position each shown indicator predicts at the
        // current pH; the set drops positions that several indicators share.
        Set<Double> result = new HashSet<>();
        PhValue pH = getCurrentModel().getPh();
        Spectrum spectrum = getApp().getOverlayLinesTab().getSpectrum();
        for (PhIndicator indicator : indicatorWidget.getIndicators()) {
            for (double ppm : indicator.peaksFromPh(pH)) {
                result.add(spectrum.convert(Unit.PPM, Unit.PTS, ppm));
            }
        }
        return result;
    }

    @Override
    protected void onModelChanged() {
        // Controls and markers are refreshed first, then the spectrum takes the new values as a
        // live preview that restoreOriginalModel later reverts.
        controller.updateFromModel();
        indicatorWidget.refreshFromModel();

        // Update the spectrum model
        Spectrum spectrum = getApp().getOverlayLinesTab().getSpectrum();
        spectrum.setPh(getCurrentModel().getPh());
        spectrum.setPhUncertainty(getCurrentModel().getUncertainty());
    }

    @Override
    protected ModuletButtons<PhTab.PhModel> createButtons() {
        // The controller doubles as the button bar, so Ok/Cancel and the pH controls live in one
        // object.
        return getController();
    }

    public static class PhModel {

        private final PhValue ph;
        private final double uncertainty;

        public PhModel(final PhValue ph, final double uncertainty) {
            // A null pH and a negative uncertainty are rejected; an uncertainty of zero is
            // allowed.
            Preconditions.checkNotNull(ph);
            Preconditions.checkArgument(uncertainty >= 0.0);
            this.ph = ph;
            this.uncertainty = uncertainty;
        }

        public PhValue getPh() {
            return ph;
        }

        /**
         * Models are immutable: each with* method returns a new model with one value replaced,
         * passing the same constructor checks.
         */
        public PhModel withPh(final PhValue newPh) {
            return new PhModel(newPh, getUncertainty());
        }

        public double getUncertainty() {
            return uncertainty;
        }

        public PhModel withUncertainty(final double newUncertainty) {
            return new PhModel(getPh(), newUncertainty);
        }

        public String getDescription() {
            return toString();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof PhModel) {
                final PhModel other = (PhModel) obj;
                // Uncertainty is compared with ==, so two models match only when it is exactly
                // equal.
                return ph.equals(other.ph)
                        && uncertainty == other.uncertainty;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // The cast binds before the multiply, so only the integer part counts: an uncertainty
            // of 0.5 adds 0, and 2.7 adds 6.
            return ph.hashCode() + (int) uncertainty * 3;
        }

        @Override
        public String toString() {
            // Serves as the accepted command's name through getDescription, for example [pH of 7.0
            // ± 0.5].
            return "[pH of " + getPh().getValue() + " \u00b1 " + getUncertainty() + "]";
        }
    }
}
