/*
 * Shows, for a compound row, how many entries the cell's integer set holds, or the table's unknown
 * text when the row's compound uses region-based fitting. toText loads the compound through the
 * LibraryDatabase singleton. getTooltipText instead looks it up in the profiler window's compound
 * model and lists one ppm value per set entry. The tooltip is null whenever the window, compound
 * or item is missing, or the set is empty.
 */
package bratenia.ccma.comptable.cell;

import static bratenia.ccma.profiler.ProfilerMessages.*;

import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Pos;

class AutofitCell
extends StyledTableCell<ImmutableSet<Integer>>
{
    /**
     * Two decimals plus a " ppm" suffix, so 3.14159 formats as "3.14 ppm".
     */
    private static final NumberFormat ppmFormat = new DecimalFormat("0.00 ppm");

    public AutofitCell()
    {
        super(false);
        setAlignment(Pos.BASELINE_CENTER);
    }

    @Override
    protected String toText(ImmutableSet<Integer> regions)
    {
        // With no compound on the row, compound stays null, regional is false, and the set size is
        // shown.
        Compound key = getCompound();
        Compound compound = (key == null) ? null : LibraryDatabase.getInstance().loadCompound(key);

        String text;

        // A compound set to REGION_BASED shows the unknown text whatever the set holds; any other
        // method shows the count, so {4, 7, 9} gives "3".
        boolean regional = ((compound != null) && (compound.getMethod() == FitStyle.REGION_BASED));
        if (regional)
        {
            text = unknownTableText$;
        }
        else
        {
            text = Integer.toString(regions.size());
        }

        return text;
    }

    @Override
    public String getTooltipText()
    {
        String tooltipText;

        ProfilerWindow window = (ProfilerWindow) getLibraryInfo();
        Compound key = getCompound();
        // A missing window or compound key leaves compound null, which ends in a null tooltip.
        Compound compound = (window == null || key == null) ? null : window.getModel().getCompoundModel().getCompound(key);

        @SuppressWarnings("unchecked")
        Set<Integer> regions = getItem();
        boolean unknown = (compound == null) || (regions == null);

        List<String> regionPpms;
        if (unknown)
        {
            regionPpms = new LinkedList<>();
        }
        else
        {
            // Each integer is passed to getClusterCenterPPM and formatted, and the strings are
            // sorted in descending text order, so "5.20 ppm" comes before "1.30 ppm".
            regionPpms = regions.stream()
                                .map(chemicalShift -> ppmFormat.format(compound.getClusterCenterPPM(chemicalShift)))
                                .sorted(Comparator.reverseOrder())
                                .collect(Collectors.toList());
        }

        if ((regionPpms != null) && !regionPpms.isEmpty())
        {
            String ppms = Joiner.on(", ").join(regionPpms);
            // One value picks the singular message and several pick the plural one; either way the
            // joined list fills the message's placeholder.
            if (regionPpms.size() == 1)
            {
                tooltipText = printf(singular(cmpTableAutofitTooltipText$), ppms);
            }
            else
            {
                tooltipText = printf(plural(cmpTableAutofitTooltipText$), ppms);
            }
        }
        else
        {
            // Reached for unknown input and for an empty set alike.
            tooltipText = null;
        }
        return tooltipText;
    }
}
