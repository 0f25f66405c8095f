/*
 * Turns quick-filter text beginning with "[" into a MultipletFilter that matches compounds holding
 * the given peak patterns, and supplies an example pattern as the label of an empty field.
 * createFilter validates the text, parses it into groups of peak ppm values, and takes the
 * ProfilerWindow from the source, which must be a QuickFilterManager.
 */
package bratenia.ccma.g.a.b.quickfilter;

import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.StringUtils2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final class PeakContentQuickFilterFactory extends FilterFactory<BaseCompound> {

	@Override
    public TextFilter<BaseCompound> createFilter(ItemSource<BaseCompound> source, String text) {      
        if(validateText(text)) {
        	ArrayList<ArrayList<Double>> peakGroups = parsePeakContent(text);
        	QuickFilterManager manager = (QuickFilterManager)source;
            // If parsing failed, the groups are null, and MultipletFilter.matches then returns
            // false for every compound.
            return new MultipletFilter( manager.getProfilerWindow(), text, peakGroups );
        }
        return null;
    }

	/**
	 * Create default text for an empty filter box
	 */
    @Override
    public String getFieldLabel(ItemSource<BaseCompound> source) {
    	String label = new String();

    	ProfilerWindow rWin = (( QuickFilterManager)source).getProfilerWindow();
    	Spectrum2 pModel = rWin.getModel().getSpectrum();
    	
    	if (pModel != null) {
    		// The example pattern is shown only while the window has a spectrum; otherwise the
    		// label is empty.
    		label = "[4.7;4.9]";
    	}
        return label;
    }

    @Override
    public boolean validateText(String text) {
        if(StringUtils2.isBlank(text))
            return false;
        
        return text.startsWith("[");
    }

    @Override
    public String getLabel() {
        return ProfilerMessages.quickFilterPeakContentQFTypeName$;
    }

    /**
     * Parse peaks input string, and return a list of peak lists,
     * or null if a peak is not a number.
     * 
     * @param text - a non-empty string starting with '['
     */
	private ArrayList<ArrayList<Double>> parsePeakContent(String text) {
		ArrayList<ArrayList<Double>> parsedPeaks = new ArrayList<ArrayList<Double>>();
		
		if (text != null) {
		    text = text.replaceAll(" ", "");
		    String[] peakStrings = text.split(",");
		    for (String peakString : peakStrings) {
		    	// Example: "[4.7; 4.9],[5.1]" yields the groups {4.7, 4.9} and {5.1}. The HashSet
		    	// drops a value repeated within a group and does not keep the typed order.
		    	Set<Double> peaks = new HashSet<Double>();
		    	peakString = peakString.replace("[", "").replace("]", "");
		    	String[] values = peakString.split(";");
		    	
		    	for(int i = 0; i < values.length; i++) {
		    		values[i] = values[i].trim();
		    		
		    		try {
		    			peaks.add(Double.parseDouble(values[i]));
		    		} catch (NumberFormatException e) {
		    			// One bad value, such as the empty group "[]", discards every group parsed
		    			// so far.
		    			return null;
		    		}
		    	}
				parsedPeaks.add(new ArrayList<Double>(peaks));
		    }
		}
		
		return parsedPeaks;
	}
}
