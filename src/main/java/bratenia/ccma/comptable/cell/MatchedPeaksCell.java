/*
 * Shows how many peaks were matched for a compound, and in its tooltip their ppm positions from
 * the window's fitted profile. Compounds whose library item is region-based show the unknown text
 * instead of a count.
 */
package bratenia.ccma.comptable.cell;

import bratenia.ccma.compound.FitStyle;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.app.cells.StyledTableCell;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;

class MatchedPeaksCell extends StyledTableCell<ImmutableSet<Integer>>
{
    /**
     * Two decimals plus a unit suffix, so 3.456 becomes "3.46 ppm".
     */
    private static final NumberFormat ppmFormat = new DecimalFormat("0.00 ppm");

    public MatchedPeaksCell(){
        super(false);
        setAlignment(Pos.BASELINE_CENTER);
    }

    /**
     * @param source the indices of the matched peaks
     * @return The number of matched peaks, or the unknown text for region-based compounds
     */
    @Override
    protected String toText(ImmutableSet<Integer> source){
        Compound key = this.getCompound();
        ItemLibrary compoundLib = LibraryDatabase.getCompounds();
        BaseCompound item = (key == null)
            ? null
            : compoundLib.getItem(key);

        // A compound with no library item counts as not region-based and shows the size of the
        // set.
        boolean isRegion = (item != null && item.getMethod() == FitStyle.REGION_BASED);
        return (isRegion)
            ? ProfilerMessages.unknownTableText$
            : Integer.toString(source.size());
    }

    /** {@inheritDoc} */
    @Override
    public String getTooltipText()
    {
        ProfilerWindow window = (ProfilerWindow) getLibraryInfo();
        Compound key = this.getCompound();
        Compound fit = (window == null || key == null)
            ? null
            : window.getModel().getCompoundModel().getProfile(key);

        Set<Integer> indices = (Set<Integer>) getItem();
        // the ppm values of the matched peaks
        List<String> ppmList = ((indices == null || fit == null)) ? new LinkedList<>() :
            Lists.newLinkedList(Iterables.transform(indices, input -> ppmFormat.format(fit.getSiteCenterPpm(input))));
        // Sorting the strings and then reversing them puts "3.20 ppm" before "1.05 ppm".
        Collections.sort(ppmList);
        Collections.reverse(ppmList);

        String tABled;
        if ((ppmList != null) && !ppmList.isEmpty())
        {
            String joined = Joiner.on(", ").join(ppmList);
            // The singular or plural form of the message is chosen by the number of peaks, and the
            // joined list fills it in.
            tABled = (ppmList.size() == 1)
                ? ProfilerMessages.printf(ProfilerMessages.singular(ProfilerMessages.cmpTableMatchedTooltipText$), joined)
                : ProfilerMessages.printf(ProfilerMessages.plural(ProfilerMessages.cmpTableMatchedTooltipText$), joined);
        }
        else
        {
            // An empty list gives a null tooltip text.
            tABled = null;
        }
        return tABled;
    }
}
