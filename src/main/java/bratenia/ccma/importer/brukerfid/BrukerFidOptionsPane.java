/*
 * Presents the shared Bruker FID import options plus a check box that turns spectrum reversal on
 * or off. The check box state travels in the settings' extra parameter
 * "bruker.fid.data.import.reverse", the same key the importer reads.
 */
package bratenia.ccma.importer.brukerfid;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.controls.WrappingTooltip;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;

final class BrukerFidOptionsPane extends BaselineOptionsView
{
    BrukerFidOptionsPane()
    {
        super(BrukerFidSettings.getInstance());
        initialize();
        attachListeners();
    }

    @Override
    public ConversionSettings getOptions()
    {
        ConversionSettings baseSettings = super.getOptions();
        // When the base view yields settings, the check box state is added as the text "true" or
        // "false"; a null base result is passed on as null.
        return baseSettings == null ? null : baseSettings.withParameter("bruker.fid.data.import.reverse", String.valueOf(reverseCheckBox.isSelected()));
    }

    @Override
    public void dispose()
    {
        // The action handler is removed before the base disposal, so the check box no longer calls
        // refresh.
        detachListeners();
        super.dispose();
    }

    @Override
    protected void populate(final ConversionSettings options)
    {
        super.populate(options);
        // A missing key gives false, since Boolean.valueOf treats null as false.
        final boolean reverse = Boolean.valueOf(options.getExtraParams().get("bruker.fid.data.import.reverse"));
        reverseCheckBox.setSelected(reverse);
        refresh();
    }

    @Override
    protected void buildControls()
    {
        buildAutoPhaseRow();
        buildLineBroadeningRow();
        buildBaselineRow();
        buildShimCorrRow();
        buildZeroFillRow();
        // The reverse check box is added as the last row, after the shared rows.
        addRow(buildReverseCheckBox());
    }

    /**
     * Sets the tooltip of the reverse check box and returns the check box.
     */
    private Region buildReverseCheckBox()
    {

        reverseCheckBox.setTooltip(new WrappingTooltip(ConverterMessages.brukerFIDConvViewReverseToolTip$));
        return reverseCheckBox;
    }

    private void attachListeners()
    {
        reverseCheckBox.setOnAction(evt -> refresh());
    }

    private void detachListeners()
    {
        reverseCheckBox.setOnAction(null);
    }

    private final CheckBox reverseCheckBox = new CheckBox(ConverterMessages.brukerFIDConvViewReverseText$);
}
