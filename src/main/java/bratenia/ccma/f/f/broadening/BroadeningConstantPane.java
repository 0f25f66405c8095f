package bratenia.ccma.f.f.broadening;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.processor.Messages;
import bratenia.ccma.modulet.ChangeGuardButtons;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

final class BroadeningConstantPane extends ChangeGuardButtons<LineBroadening> {

	private final NumberField constantField = new NumberField(Ranges.RANGE_1E6);
	private ChangeListener<String> textListener;

	public BroadeningConstantPane(BroadeningTab m) {
		super(m);

		// This builds the label, field and units row and clears the field. updateFromModel then
		// fills the field from the current model.
		buildContent();

		updateFromModel();				// hookup initial value

		addListeners();
	}

	@Override
	public void dispose() {
		removeListeners();
		super.dispose();
	}


	private void buildContent() {
		// Allowing null lets the field stay empty without being flagged invalid, and readConstant
		// treats an empty field as 0.
		constantField.nullAllowedProperty().set(true);
		constantField.setValue((Number) null);
		constantField.setPrefColumnCount(8);
		// construct the panel view
		final Label constantLabel = new Label(Messages.lbTabBroadeningConstantLabel$);
		final Label units = new Label(Unit.HZ.getSymbol());
		final HBox hbox = new HBox(gap, constantLabel, constantField, units);
		// A negative left margin pulls the units label halfway back toward the field. For example,
		// a spacing of 10 gives a margin of -5.
		HBox.setMargin(hbox.getChildren().get(2), new Insets(0, 0, 0, -gap / 2.0));
		hbox.setAlignment(Pos.BASELINE_LEFT);
		hbox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

		setContent(hbox);
	}

	private void addListeners() {

		// Each edit rechecks validity and enables Apply only when the typed value differs from the
		// current model.
		textListener = (p, o, n) -> updateValidity();
		constantField.textProperty().addListener(textListener);

		// Pressing Enter commits the value as an undoable model change.
		constantField.setOnAction(event -> getModulet().setModelUndoable(readConstant(), true));

	}

	private LineBroadening readConstant() {
		Number obj = constantField.getValue();
		if (obj == null) {
			// An empty field counts as zero broadening.
			obj = Double.valueOf(0);
		}
		Spectrum2 spectrum = getModulet().getApp().getOverlayLinesTab().getSpectrum();
		return new LineBroadening(obj.doubleValue(), spectrum.getDomain());
	}

	private void removeListeners() {
		// dispose removes the same listener instance that addListeners added, so that instance must
		// be kept in textListener.
		constantField.textProperty().removeListener(textListener);
		constantField.setOnAction(null);
	}

	/* package */ void updateFromModel() {
		LineBroadening model = getModulet().getCurrentModel();
		constantField.setValue(Double.valueOf(model.getBroadening()));
		updateValidity();
	}

	private void updateValidity() {
		boolean ok = constantField.isTextValid();
		if (ok) {
			getStatusBar().clearMessage();	// clear message area
		} else {
			String message = constantField.getErrorMessage(false);
			getStatusBar().showMessage(message, MessageLevel.ERR);
		}
		// readConstant is called even when the text is invalid, but the short-circuit means
		// isValidModel is only consulted for valid input.
		final boolean enabled = ok && isValidModel(readConstant());
		getOkButton().setDisable(! enabled);
	}
}
