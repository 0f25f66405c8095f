/*
 * Adds a phasing section above the shared baseline options: a checkbox that turns phasing on and
 * three mutually exclusive mode radios (auto, zero-order auto, VNMR import). getOptions turns the
 * control state into a ConversionSettings whose phase-adjusted and zero-order flags, plus two
 * extra parameters, carry the chosen mode, and populate maps the same values back onto the
 * controls. Each control's action calls refresh; these handlers are attached after construction
 * and removed in dispose before the base view is disposed.
 */
package bratenia.ccma.agilent.fid.convert;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.controls.WrappingTooltip;
import bratenia.ccma.controls.handlers.ActionHandler;

import com.google.common.collect.Maps;

import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Subclass to provide additional phasing controls for Agilent Fid format.
 */
final class AgilentFidPhasingPanel extends BaselineOptionsView {
	/** The checkbox to enable/disable phasing options. */
	private final CheckBox phasingCheckBox = new CheckBox(ConverterMessages.agilentFIDConvViewPhasingText$);
	/** Import phasing mode radio button. */
	private final RadioButton importPhasingRadio = new RadioButton(
			ConverterMessages.agilentFIDConvViewImportPhasingText$);
	/** Default autophase mode radio button. */
	private final RadioButton autoPhasingRadio = new RadioButton(
			ConverterMessages.agilentFIDConvViewAutoPhasingText$);
	/** Autophasing using zero-order Ph0 correction. */
	private final RadioButton autoPhasingZeroRadio = new RadioButton(
			ConverterMessages.agilentFIDConvViewAutoPhasingZeroText$);

	/** Constructor. */
	AgilentFidPhasingPanel() {
		// Passes the Agilent fid settings singleton, whose readSettings and saveSettings map the
		// phasing flags to and from the varianfid preference keys.
		super(AgilentFidSettings.getInstance());
		initialize();
		attachListeners();
	}

	@Override
	public void dispose() {
		// Handlers are cleared first so that no action event can call refresh on a panel that is
		// being torn down.
		detachListeners();
		super.dispose();
	}

	@Override
	protected void buildControls() {
		// The phasing box goes in as the first row, above the shared rows, and refresh runs only
		// after every row has been added.
		addRow(buildPhasingBox());
		buildLineBroadeningRow();
		buildBaselineRow();
		buildWaterDeleteRow();
		buildShimCorrRow();
		buildZeroFillRow();

		refresh();
	}


	@Override
	public ConversionSettings getOptions() {
		

		// Example: checkbox on with VNMR import selected gives enabled=false, importv=true and
		// isPhased=false; checkbox on with zero-order auto gives enabled=true and isPhased=true;
		// checkbox off gives false for all three. Auto phasing and VNMR import are therefore never
		// both set, a combination that AgilentFidReader.getHeaderEntries rejects.
		boolean enabled = (phasingCheckBox.isSelected() && !importPhasingRadio.isSelected());
		boolean importv = (phasingCheckBox.isSelected() && importPhasingRadio.isSelected());
		boolean isPhased = (phasingCheckBox.isSelected() && autoPhasingZeroRadio.isSelected());

		final Map<String, String> extraParams = Maps.newHashMap();
		extraParams.put("agilent.fid.data.import.phasing", String.valueOf(importv));
		extraParams.put("agilent.fid.data.zerophase.only", String.valueOf(isPhased));

		// Returns null when the base view yields no settings; otherwise it copies every base field
		// and replaces only the two phasing flags and the extra parameters.
		final ConversionSettings settings = super.getOptions();

		return settings == null ? null
				: new ConversionSettings(settings.getInstrument(), settings.getSolution(), settings.getPhValue(),
						settings.getPhTolerance(), settings.getZeroFill(), enabled, isPhased, settings.getBaseline(),
						settings.getMhzLimit(), settings.getThreshold(), settings.isSmoothed(), extraParams);
	}

	@Override
	protected void populate(ConversionSettings settings) {
		super.populate(settings);

		final boolean importPhasing = Boolean.valueOf(settings.getExtraParams().get(
				"agilent.fid.data.import.phasing"));
		final boolean phaseOnly = Boolean.valueOf(
				settings.getExtraParams().get("agilent.fid.data.zerophase.only"));

		// Either VNMR import or auto phasing ticks the checkbox. Import wins over zero-order,
		// which wins over plain auto, and fire() selects that radio within its toggle group.
		boolean phasingSelected = importPhasing || settings.isPhaseAdjusted();

		phasingCheckBox.setSelected(phasingSelected);
		if (importPhasing) {
			importPhasingRadio.fire();
		} else if (phaseOnly) {
			autoPhasingZeroRadio.fire();
		} else { // default
			autoPhasingRadio.fire();
		}

		refresh();
	}

	/**
	 * Builds the phasing checkbox with its indented mode radio buttons.
	 */
	private Region buildPhasingBox() {
		
		phasingCheckBox.setTooltip(new WrappingTooltip(ConverterMessages.agilentFIDConvViewPhasingToolTip$));
		autoPhasingRadio.setTooltip(new WrappingTooltip(ConverterMessages.agilentFIDConvViewAutoPhasingTooltip$));
		importPhasingRadio.setTooltip(new WrappingTooltip(ConverterMessages.agilentFIDConvViewImportPhasingTooltip$));
		
		final VBox radioBox = new VBox(SPACING);
		final VBox optionBox = new VBox(SPACING * 1.5);
		radioBox.getChildren().addAll(autoPhasingRadio, autoPhasingZeroRadio,  importPhasingRadio);
		
		
		// While the checkbox is unticked the radios are disabled but keep their selection, which
		// getOptions then ignores because each flag also requires the checkbox.
		autoPhasingRadio.disableProperty().bind(Bindings.not(phasingCheckBox.selectedProperty()));
		importPhasingRadio.disableProperty().bind(Bindings.not(phasingCheckBox.selectedProperty()));
		autoPhasingZeroRadio.disableProperty().bind(Bindings.not(phasingCheckBox.selectedProperty()));
		
	
		// The group keeps at most one phasing mode selected at a time.
		ToggleGroup breakpointGroup = new ToggleGroup();
		breakpointGroup.getToggles().addAll(importPhasingRadio,  autoPhasingRadio, autoPhasingZeroRadio);

		VBox.setMargin(radioBox, new Insets(0, 0, 0, INDENT));
		optionBox.getChildren().addAll(phasingCheckBox, radioBox);
		return optionBox;
	}

	/** Enable handler for checkboxes. */
	private void attachListeners() {
		final ActionHandler handler = e -> refresh();
		phasingCheckBox.setOnAction(handler);
		importPhasingRadio.setOnAction(handler);
		autoPhasingRadio.setOnAction(handler);
		autoPhasingZeroRadio.setOnAction(handler);
	}

	/** Disable handlers for checkboxes. */
	private void detachListeners() {
		phasingCheckBox.setOnAction(null);
		importPhasingRadio.setOnAction(null);
		autoPhasingRadio.setOnAction(null);
		autoPhasingZeroRadio.setOnAction(null);
	}
}
