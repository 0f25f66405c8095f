package bratenia.ccma.converter.base;

/**
 * Options pane with the shared conversion controls, for the formats that add none of their own.
 * FID formats show the zero-fill row; processed formats show the water deletion row.
 */
public class FormatOptionsPane extends BaselineOptionsView
{
    /**
     * @param settings  The settings store of the format.
     * @param fid       Whether the format holds raw (time domain) data.
     */
    public FormatOptionsPane(final AbstractImportSettings settings, final boolean fid)
    {
        super(settings);
        this.fid = fid;
        // Called after fid is assigned; while super(settings) runs, fid still reads false.
        initialize();
    }

    @Override
    protected void buildControls()
    {
        buildAutoPhaseRow();
        buildLineBroadeningRow();
        buildBaselineRow();
        // Row order differs: FID formats put shim correction before zero-fill, and processed
        // formats put water deletion before shim correction.
        if (fid)
        {
            buildShimCorrRow();
            buildZeroFillRow();
        }
        else
        {
            buildWaterDeleteRow();
            buildShimCorrRow();
        }
    }

    private final boolean fid;
}
