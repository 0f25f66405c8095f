/*
 * Turns quick-filter text beginning with "@" into a PpmRangeFilter over one or more ppm ranges,
 * and supplies the label shown in an empty field from the current spectrum's ppm span.
 * createFilter checks the text with validateText, parses it into ranges, and takes the
 * ProfilerWindow from the source, which must be a QuickFilterManager.
 */
package bratenia.ccma.g.a.b.quickfilter;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.utils.StringUtils2;
import bratenia.utils.range.DoubleRange;

import java.util.ArrayList;
import java.util.List;

final class LocationQuickFilterFactory extends FilterFactory<BaseCompound> {

	@Override
    public TextFilter<BaseCompound> createFilter(ItemSource<BaseCompound> source, String text) {      
        // Text that fails validation yields null rather than a filter.
        if(validateText(text)) {
        	DoubleRange[] ranges = parseLocationRanges(text);
        	QuickFilterManager manager = (QuickFilterManager)source;
            // A parse failure passes null ranges through, and PpmRangeFilter.matches then returns
            // false for every compound.
            return new PpmRangeFilter( manager.getProfilerWindow(), text, ranges );
        }
        return null;
    }
	
	/**
	 * Create default text for an empty Range Filter
	 */
    @Override
    public String getFieldLabel(ItemSource<BaseCompound> source) {
    	String label = new String();

    	ProfilerWindow rWin = (( QuickFilterManager)source).getProfilerWindow();
    	Spectrum2 pModel = rWin.getModel().getSpectrum();
    	
    	if (pModel != null) {
			int nPoints = pModel.getPointCount();
        	// The label converts the point count and point 0 to ppm, so it spans the whole
        	// spectrum; with no spectrum the label stays empty.
        	double startUnit = pModel.convert(Unit.PTS, Unit.PPM, nPoints);
        	double endUnit = pModel.convert(Unit.PTS, Unit.PPM, 0.0);
        	
        	label = ProfilerMessages.printf("@ %.3f to  %.3f", startUnit, endUnit);
    	}
        return label;
    }

    @Override
    public boolean validateText(String text) {
        if(StringUtils2.isBlank(text))
            return false;
        
        return text.startsWith("@");
    }

    @Override
    public String getLabel() {
        return ProfilerMessages.quickFilterLocationQFTypeName$;
    }

    /**
     * Parse ppm input string, and return an array of DoubleRange's,
     * or null if a bound is not a number.
     * 
     * @param text - a non-empty string starting with '@'
     */
	private DoubleRange[] parseLocationRanges(String text) {
		List<DoubleRange> results = new ArrayList<DoubleRange>();
		
		if (text != null) {
		    // Example: "@ 1.2 to 3.4, 5" becomes "@1.2to3.4,5", giving the pieces "@1.2to3.4" and
		    // "5", and so the ranges (1.2, 3.4) and (5, 5).
		    text = text.replaceAll(" ", "");
		    String[] rangeStrings = text.split(",");
		    for (String rangeString : rangeStrings) {
		    	String[] bounds = rangeString.split("to");
		    	for(int i = 0; i < bounds.length; i++) {
		    		bounds[i] = bounds[i].trim();
		    		if (bounds[i].startsWith("@"))
		    			bounds[i] = bounds[i].replace("@", "");
		    	}
		    	
    			try {
    				DoubleRange range = null;
    				// A piece with more than two "to"-separated parts is skipped without error. A
    				// lone "@" or an empty piece leaves an empty bound, whose parse throws and
    				// makes the whole result null.
    				if(bounds.length == 1) {
    					double d = Double.parseDouble(bounds[0]);
    					range = new DoubleRange(d,d);
    					results.add(range);
    				} else if (bounds.length == 2) {
    					double d1 = Double.parseDouble(bounds[0]);
    					double d2 = Double.parseDouble(bounds[1]);
    					range = new DoubleRange(d1,d2);
    					results.add(range);
    				}
    			} catch (NumberFormatException e) {
    				return null;
    			}	
		    }
		}
		
		DoubleRange[] resultArray = new DoubleRange[results.size()];
		results.toArray(resultArray);
		
		return resultArray;
	}
}
