/*
 * Builds baseline corrections for a spectrum as sets of break points, using one of four methods: a
 * two-point linear baseline, a mask-driven point picker (CMX spline), or a Whittaker or BXR
 * penalized fit whose curve is sampled at even intervals. autoBaseline is the entry point. It
 * reads a BaselineConfig's settings map and either rebuilds a stored baseline from a break-point
 * string through baselineFromBreakPoints, or dispatches on the config type. Settings travel as
 * "key:value,key:value" text, written by encodeSettings and read back by parseSettings through
 * lookupNumber and lookupString, which return -1337 or "" when a key is absent or unparsable.
 * Preset counts and lambda ranges are static fields filled once in the static initializer from
 * colon-separated preferences, with built-in values as the fallback. Both penalized solvers fit a
 * whole-spectrum region first; any parsed regional fits then overwrite that baseline inside their
 * own point ranges.
 */
package bratenia.ccma.analysis.peaks;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.model.math.PeakMath;
import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.experiment.Unit;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.log.Log;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javafx.geometry.Point2D;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.LowerSymmBandMatrix;
import no.uib.cipr.matrix.Vector;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.commons.math3.util.MathArrays;

public final class BaselineCorrector {
    /**
     * Five Whittaker break-point presets, defaulting to 1, 2, 4, 8 and 14. autoBaseline does not
     * use a stored count directly: it multiplies it by 0.004 times the sample rate, so preset 2 at
     * 5000 Hz gives 40 break points.
     */
    public static int   whittakerNumBp1;
    public static int   whittakerNumBp2;
    public static int   whittakerNumBp3;
    public static int   whittakerNumBp4;
    public static int   whittakerNumBp5;
    /**
     * Lambda bounds plus the geometric midpoint between them; the defaults 1e6 and 1e12 give log10
     * values 6 and 12, so the midpoint is 10^9.
     */
    public static double whittakerLambdaMin;
    public static double whittakerLambda;
    public static double whittakerLambdaMax;
    /**
     * BXR break-point presets, with the same defaults and the same sample-rate scaling in
     * autoBaseline as the Whittaker ones.
     */
    public static int   bxrNumBp1;
    public static int   bxrNumBp2;
    public static int   bxrNumBp3;
    public static int   bxrNumBp4;
    public static int   bxrNumBp5;
    /**
     * BXR lambdas are far smaller than the Whittaker ones because solveBxr multiplies lambda by
     * n^4; the defaults span 1e-12 to 1e-6 with midpoint 1e-9.
     */
    public static double bxrLambdaMin;
    public static double bxrLambda;
    public static double bxrLambdaMax;
    
    /**
     * CMX window-count presets. cmxSplineBaseline passes the chosen count unscaled to
     * autoBreakPoints, which divides the spectrum length by it to size its windows.
     */
    public static int cmxNumWindows1;
    public static int cmxNumWindows2;
    public static int cmxNumWindows3;
    public static int cmxNumWindows4;
    public static int cmxNumWindows5;
    /**
     * The break point counts used when none is chosen: the second ("normal") preset of each type.
     */
    public static int   whittakerNumBp;
    public static int   bxrNumBp;
    public static int   cmxNumWindows;
    
    static{
        //___________________________________ INITIALIZE VALUES FROM USER DEFINED DEFAULTS 
        cmxNumWindows1= 15;
        cmxNumWindows2= 30;
        cmxNumWindows3= 50;
        cmxNumWindows4= 100;
        cmxNumWindows5= 200; 
        
        // parseValueAt splits the preference on ':' and parses one entry; a missing index or a bad
        // number comes back as -1337, which intValue keeps as -1337.
        int value0 = parseValueAt("platform.bcfinder.cmxspline.bp.num.windows.values", 0).intValue();
        int value1 = parseValueAt("platform.bcfinder.cmxspline.bp.num.windows.values", 1).intValue();
        int value2 = parseValueAt("platform.bcfinder.cmxspline.bp.num.windows.values", 2).intValue();
        int value3 = parseValueAt("platform.bcfinder.cmxspline.bp.num.windows.values", 3).intValue();
        int value4 = parseValueAt("platform.bcfinder.cmxspline.bp.num.windows.values", 4).intValue();
        // The five values replace the defaults only as a set, so presets are never mixed. For
        // example, "10:20:30" fails at index 3 and all five defaults stay.
        if( value0!=-1337 && value1!=-1337 && value2!=-1337  && value3 !=-1337 && value4!=-1337) {  
            cmxNumWindows1 = value0;
            cmxNumWindows2 = value1;
            cmxNumWindows3 = value2;
            cmxNumWindows4 = value3;
            cmxNumWindows5 = value4;
        }
         
        //___________________________________ INITIALIZE VALUES FROM USER DEFINED DEFAULTS
        whittakerNumBp1= 1; 
        whittakerNumBp2= 2;  
        whittakerNumBp3= 4;   
        whittakerNumBp4= 8;
        whittakerNumBp5=14;
        
        // Same all-or-nothing loading as the CMX presets, from the Whittaker preference.
        value0 = parseValueAt("platform.bcfinder.whittaker.num.bp.values", 0).intValue();
        value1 = parseValueAt("platform.bcfinder.whittaker.num.bp.values", 1).intValue();
        value2 = parseValueAt("platform.bcfinder.whittaker.num.bp.values", 2).intValue();
        value3 = parseValueAt("platform.bcfinder.whittaker.num.bp.values", 3).intValue();
        value4 = parseValueAt("platform.bcfinder.whittaker.num.bp.values", 4).intValue();
        if( value0!=-1337 && value1!=-1337 && value2!=-1337  && value3 !=-1337 && value4!=-1337) {
            whittakerNumBp1 = value0;
            whittakerNumBp2 = value1;
            whittakerNumBp3 = value2;
            whittakerNumBp4 = value3;
            whittakerNumBp5 = value4;
        }
        
        //___________________________________ INITIALIZE VALUES FROM USER DEFINED DEFAULTS 
        bxrNumBp1= 1; 
        bxrNumBp2= 2;  
        bxrNumBp3= 4;   
        bxrNumBp4= 8;
        bxrNumBp5=14;
        
        // Same all-or-nothing loading, from the BXR preference.
        value0 = parseValueAt("platform.bcfinder.BXR.num.bp.values", 0).intValue();
        value1 = parseValueAt("platform.bcfinder.BXR.num.bp.values", 1).intValue();
        value2 = parseValueAt("platform.bcfinder.BXR.num.bp.values", 2).intValue();
        value3 = parseValueAt("platform.bcfinder.BXR.num.bp.values", 3).intValue();
        value4 = parseValueAt("platform.bcfinder.BXR.num.bp.values", 4).intValue();
        if( value0!=-1337 && value1!=-1337 && value2!=-1337  && value3 !=-1337 && value4!=-1337) {
            bxrNumBp1 = value0;
            bxrNumBp2 = value1;
            bxrNumBp3 = value2;
            bxrNumBp4 = value3;
            bxrNumBp5 = value4;
        }

        // Must run after the three preset blocks so it picks up any preference overrides.
        whittakerNumBp = whittakerNumBp2;
        bxrNumBp = bxrNumBp2;
        cmxNumWindows = cmxNumWindows2;
        
        //___________________________________ INITIALIZE VALUES FROM USER DEFINED DEFAULTS 
        double dValue0 = parseValueAt("platform.bcfinder.whittaker.lambda.values", 0).doubleValue(); 
        double dValue1 = parseValueAt("platform.bcfinder.whittaker.lambda.values", 1).doubleValue(); 

        if( dValue0!=-1337.0 && dValue1!=-1337.0 ) { 
            whittakerLambdaMin = dValue0;
            whittakerLambdaMax = dValue1;
            
            //  get middle whittakerLambda as median value on a log 10 scale: 
            double logLambdaMin = Math.log10(whittakerLambdaMin);
            double logLambdaMax = Math.log10(whittakerLambdaMax); 
            double halfLogRange = (logLambdaMax-logLambdaMin)/2; 
            whittakerLambda = Math.pow(10, (logLambdaMin + halfLogRange));
            
        }else{
            whittakerLambdaMin = 1.0E6;  // initial values
            whittakerLambda =  1.0E9;
            whittakerLambdaMax = 1.0E12;            
        }
                
        //___________________________________ INITIALIZE VALUES FROM USER DEFINED DEFAULTS 
        dValue0 = parseValueAt("platform.bcfinder.BXR.lambda.values", 0).doubleValue(); 
        dValue1 = parseValueAt("platform.bcfinder.BXR.lambda.values", 1).doubleValue(); 

        // Same min:max parsing and log-scale midpoint as the Whittaker lambdas.
        if( dValue0!=-1337.0 && dValue1!=-1337.0 ) {
            bxrLambdaMin = dValue0;
            bxrLambdaMax = dValue1;
            //  get middle bxrLambda as median value on a log 10 scale: 
            double logLambdaMin = Math.log10(bxrLambdaMin);
            double logLambdaMax = Math.log10(bxrLambdaMax); 
            double halfLogRange = (logLambdaMax-logLambdaMin)/2; 
            bxrLambda = Math.pow(10, (logLambdaMin + halfLogRange));
             
        }else{
            bxrLambdaMin = 1.0E-12;  // initial values
            bxrLambda =  1.0E-9;
            bxrLambdaMax = 1.0E-6;            
        }       
    } 
    
    /**
     * Joins the entries as "key:value" separated by commas, in the map's iteration order. A null
     * value is written as "key: null"; lookupNumber then fails to parse "null" and returns -1337,
     * while lookupString returns the text "null".
     */
    public static String encodeSettings(Map<String , Object> originalSettings) {
        String reEncodedString = "";
        Set<Entry<String, Object>> entrySet = originalSettings.entrySet();
        for (Entry<String, Object> entry : entrySet) {
            // A comma goes before each entry except the first, so the string has no leading or
            // trailing separator.
            if(!reEncodedString.isEmpty()) {
                reEncodedString +=",";
            } 
            if (entry.getValue() == null) {
                reEncodedString += entry.getKey() + ": null";
            }else if (entry.getKey().equals("regionalSettings")) {
                //__________ Need to replace :s and , for a few values  
                String newString = entry.getValue().toString();
                // Regional settings hold their own ':' and ',' characters, which would break the
                // outer key:value,... split. They are swapped for '&' and ';', and lookupString
                // reverses the swap.
                newString = newString.replaceAll(":", "&"); 
                newString = newString.replaceAll(",", ";");
                reEncodedString += entry.getKey() + ":" + newString;
            }else{
                reEncodedString += entry.getKey() + ":" + entry.getValue().toString();
            }
        }
        
        return reEncodedString;
    }
    
    /**
     * Rebuilds a settings map for the given type from an encodeSettings string. Each numeric key
     * falls back to the type's second preset, or to its midpoint lambda, when lookupNumber reports
     * -1337. Counts are stored as Integer and lambdas as Double, which matches the casts in
     * baselineFromBreakPoints. Types other than the three spline types get only the two regional
     * keys.
     */
    public static final Map<String , Object> parseSettings(BaselineType type, String  previousSettings){
      
        Map<String , Object> map = new HashMap<String , Object>();  
        switch( type )
        {
            case BXR_SPLINE: 
                // For example, "bxr_spline.num.bp:4.0" parses to the double 4.0, and intValue
                // turns it into 4; a fractional value is truncated.
                int numBp = lookupNumber(previousSettings, "bxr_spline.num.bp").intValue(); 
                if(numBp==-1337)
                    numBp=bxrNumBp2;   
                map.put("bxr_spline.num.bp", numBp); 
                
                double lambda = lookupNumber(previousSettings, "bxr_spline.lambda").doubleValue(); 
                if(lambda==-1337.0)
                    lambda=bxrLambda;   
                map.put("bxr_spline.lambda", lambda);  
                
            break; 
            case CMX_SPLINE: 
                int numBpWindows = lookupNumber(previousSettings, "spline.num.bp.windows").intValue(); 
                if(numBpWindows==-1337)
                    numBpWindows=cmxNumWindows2;   
                map.put("spline.num.bp.windows", numBpWindows);  
                
            break; 
            case WHITTAKER_SPLINE:
                
                numBp = lookupNumber(previousSettings, "wh_spline.num.bp").intValue(); 
                if(numBp==-1337)
                    numBp=whittakerNumBp2;   
                map.put("wh_spline.num.bp", numBp); 
                
                lambda = lookupNumber(previousSettings, "wh_spline.lambda").doubleValue(); 
                if(lambda==-1337.0)
                    lambda=whittakerLambda;   
                map.put("wh_spline.lambda", lambda);  
                
            break;
            default:
            break; 
        }
        
        // lookupString gives "" for an absent key, and Boolean.valueOf("") is false, so a missing
        // flag disables regional baselines and regionalSettings becomes "".
        Boolean useRegionalBaseline = Boolean.valueOf( lookupString(previousSettings, "useRegionalBaseLine") );   
        String regBaseLSettings = lookupString(previousSettings, "regionalSettings"); 
        map.put("useRegionalBaseLine", useRegionalBaseline); 
        map.put("regionalSettings", regBaseLSettings);
        
        return map; 
    } 
    
    /**
     * Writes each point as "ppm,y", with ':' between points. x is converted from points to ppm so
     * that baselineFromBreakPoints, which parses this format, can map it back onto a spectrum's
     * point axis.
     */
    public static String encodeBreakPoints(BaselineCorrection autoBaseline, Spectrum2 spect){
        Preconditions.checkNotNull( autoBaseline );
        Preconditions.checkNotNull( spect );
        
        StringBuilder sb = new StringBuilder();
        Iterator<Point2D> iterator = autoBaseline.iterator();
        while (iterator.hasNext())
        {
            Point2D point = iterator.next();
            sb.append( spect.convert(Unit.PTS, Unit.PPM, point.getX()) );
            sb.append(',');
            sb.append(point.getY());
            sb.append(':');
        } 
        // At least one point is needed: with none, the builder is empty and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        return sb.substring( 0, sb.length()-1 ); // drop the trailing ':'
    }
    
    public static BaselineCorrection autoBaseline(final BaselineConfig config, final Spectrum2 spect){   
        BaselineCorrection baseline = null;  
        
        // The settings map must hold useCustomBPKey and useRegionalBaseLine as Booleans; a missing
        // key fails when it is unboxed to boolean.
        boolean useCustomBP= (boolean) config.getSettings().get("useCustomBPKey");
        boolean bpDefined = config.getSettings().get("breakPointsString") == null? false:true;
        boolean useRegionalBaseline= (boolean) config.getSettings().get("useRegionalBaseLine");
        String  regionalBaseLSettings= (String) config.getSettings().get("regionalSettings");
        
        String breakPoints; 
        // A custom-break-point request with no stored string is only logged; the code then falls
        // through to automatic computation.
        if( useCustomBP && !bpDefined)Log.logIfFalse(true, StringUtils2.centerWithDashes("ERROR IN BCFINDER WITH BREAKPOINTS !!!!"));
        
        // Stored break points take priority over the automatic methods for every type, including
        // LINEAR.
        if( useCustomBP && bpDefined){
            Log.logIfFalse(true, "in findFromAutoBC with predetermined breakpoints ");
            breakPoints = (String) config.getSettings().get("breakPointsString"); 
            baseline = BaselineCorrector.baselineFromBreakPoints(spect, config,breakPoints );   
            return baseline;
        } 
        Log.logIfFalse(true, "in findFromAutoBC without predetermined breakpoints ");
    //______________________________ NO BREAK POINTS HAVE BEEN SELECTED BY USER 
      switch( config.getType() )
      {
          case BXR_SPLINE: 
              Number numBp = (Number) config.getSettings().get("bxr_spline.num.bp");  
              Log.logIfFalse(true, "numBp= " + numBp.intValue() );
              Number lambda =(Number) config.getSettings().get("bxr_spline.lambda");  
              Log.logIfFalse(true, "calling findBxrSplineBC from findFromAutoBC" );
              // The stored preset is scaled by 0.004 times the spectrum's sample rate (Hz) to get
              // the break point count, as the baseline pane estimates the preset from a count.
              baseline = bxrBaseline(spect, (int)(numBp.intValue() * 0.004 * spect.getSampleRate()), lambda.doubleValue(), useRegionalBaseline, regionalBaseLSettings); 
              break; 
          case CMX_SPLINE: 
              numBp = (Number) config.getSettings().get("spline.num.bp.windows");     
              // Unlike the Whittaker and BXR counts, the CMX window count is not scaled by the
              // sample rate.
              baseline = cmxSplineBaseline(spect, numBp.intValue());  
          break; 
          case WHITTAKER_SPLINE: 
              numBp = (Number) config.getSettings().get("wh_spline.num.bp");  
              Log.logIfFalse(true, "numBp= " + numBp.intValue() );
              lambda =(Number) config.getSettings().get("wh_spline.lambda");  
              Log.logIfFalse(true, "calling findWhittakerSplineBC from findFromAutoBC" );
              // Same scaling as BXR. A product below 1 truncates to 0, and whittakerBaseline's
              // length / numBp then throws ArithmeticException.
              baseline = whittakerBaseline(spect, (int)(numBp.intValue() * 0.004 * spect.getSampleRate()), lambda.doubleValue(), useRegionalBaseline, regionalBaseLSettings); 
              break;               
          case LINEAR: 
              baseline = linearBaseline(spect); 
              break; 
            
          // Any type not handled above returns null.
          default:
              break; 
      } 
  
      return baseline;
  }

    /**
     * Averages the data over a 30 Hz window at each end and joins the two averages with a straight
     * line. The second point sits at x = data.length, one past the last index.
     */
    public static final BaselineCorrection linearBaseline(final Spectrum2 spect){
        Preconditions.checkNotNull( spect );
        Preconditions.checkNotNull( spect.getData() );

        final double[] data = spect.getData();
        final int lastIndex = data.length - 1;

        // The window is 30 Hz converted to points and truncated; at 0.5 Hz per point, for example,
        // it is 60 points.
        final int windowSizePts = (int)spect.convertTo(Unit.HZ, Unit.PTS, 30);
        final double avgFirst = ArrayMath.mean( data, 0, windowSizePts );
        final double avgLast = ArrayMath.mean( data, lastIndex - windowSizePts, lastIndex );
        Point2D first = new Point2D(0.0, avgFirst);
        Point2D last = new Point2D(data.length, avgLast);
        final BaselineConfig config = new BaselineConfig(BaselineType.LINEAR);
        final BaselineCorrection baseline = new BaselineCorrection(config, first, last);
        assert baseline.pointCount() == 2;
        return baseline;
    }

    public static final BaselineCorrection cmxSplineBaseline( final Spectrum2 spect, int numBreakPoints)
    {
        // A count of zero or less switches from windowed picking to sparse sampling of every
        // unmasked region.
        final boolean forceLinear = numBreakPoints <= 0;
        FxThread.assertThread(false);
        Preconditions.checkNotNull( spect );
        Preconditions.checkNotNull( spect.getData() );
        Log.logObject( StringUtils2.centerWithDashes(" STARTING AUTO BASELINE CORRECTION ") );

        // In both pickers, points where the mask is true are skipped as break-point positions and
        // left out of regressPoint's local fits.
        final boolean[] signalMask = SignalMapper.computeSignalMask( spect, true, true );
        Point2D[] breakPoints;

        if (forceLinear) {
            breakPoints = sparseBreakPoints(spect, signalMask);
        } else {
            breakPoints = autoBreakPoints(spect, signalMask, numBreakPoints);
        }

        final Map<String, Object> settings = new HashMap<>();
        // The requested count is stored even when it is zero or negative, so rebuilding from these
        // settings repeats the sparse path.
        settings.put("spline.num.bp.windows", numBreakPoints);
        final BaselineConfig config = new BaselineConfig(BaselineType.CMX_SPLINE, settings);
        final BaselineCorrection baseline = new BaselineCorrection(config, breakPoints);

        assert baseline.pointCount() > 2;
        return baseline;
    }

    /**
     * Fits a baseline curve with solveWhittakerMulti, samples it every length / numBp points, and
     * records numBp, lambda and the regional settings in the config so that
     * baselineFromBreakPoints can refit with the same parameters. For example, 16384 points with
     * numBp 40 sample every 409 points.
     */
    public static final BaselineCorrection whittakerBaseline( final Spectrum2 spect, int numBp, double lambda, boolean useRegionalBaseline, String regionalBaseLSettings){   
        Log.logIfFalse(true, "numBreakPoints= " + numBp);
        FxThread.assertThread(false);
        Preconditions.checkNotNull( spect );
        Preconditions.checkNotNull( spect.getData() );
        Log.logObject( StringUtils2.centerWithDashes(" STARTING Whittaker AUTO BASELINE CORRECTION with default lambda= " + lambda) );   
        Log.logObject("useRegionalBaseline= " + useRegionalBaseline );   
        Log.logObject("regionalBaselineSettings= " + regionalBaseLSettings );  
        
        final double[] y = solveWhittakerMulti(spect, lambda,  useRegionalBaseline,  regionalBaseLSettings); 
        final Point2D[] breakPoints = uniformBreakPoints(spect,y, spect.getLength() / numBp); // the size of the window is the length scan / the number of break points
 
        Map<String, Object> settings = new HashMap<String , Object>(); 
        settings.put("wh_spline.num.bp", numBp);  
        settings.put("wh_spline.lambda", lambda);  
        settings.put("useRegionalBaseLine", useRegionalBaseline); 
        settings.put("regionalSettings", regionalBaseLSettings);       
   
        final BaselineConfig config = new BaselineConfig(BaselineType.WHITTAKER_SPLINE, settings);
        final BaselineCorrection baseline = new BaselineCorrection(config, breakPoints);
        
        return baseline;
    } 

    // re-establish previous baseline correction from a list of break points 
    public static final BaselineCorrection baselineFromBreakPoints( final Spectrum2 spect, final BaselineConfig previousconfig, String previousBreakPoints)
    {
        // Parses the "ppm,y" pairs written by encodeBreakPoints, converts each x to points and
        // keeps only positions inside [0, length-1]. It then replaces each y with the value of a
        // freshly computed curve at that position, so the stored y values do not matter. Fewer
        // than two surviving points returns null rather than a baseline.
        FxThread.assertThread(false);
        Preconditions.checkNotNull( spect );
        Preconditions.checkNotNull( spect.getData() );
        
        BaselineType type = previousconfig.getType();  
        double[] y = null;
        final double[] data = spect.getData();
        final int length = data.length;
        DoubleRange range = new DoubleRange( 0.0, length-1);

        final List<Point2D> breakPoints = new ArrayList<>();
        
        String[] stringList = previousBreakPoints.split(":");
        for (String string : stringList)
        {
            String[] xyVals = string.trim().split(",");
            // Pieces that do not split into exactly two fields, such as an empty string, are
            // skipped without error.
            if(xyVals.length != 2)
                continue; 
            try
            {
                double ppm = Double.parseDouble(xyVals[0]);
                double x = spect.convert(Unit.PPM, Unit.PTS, ppm);
                if(! range.contains(x)){ 
                    Log.logObject("rejected point " + ppm + " ppm at pts= " + x);
                    continue;
                }
                double y0 = Double.parseDouble(xyVals[1]);
                breakPoints.add(new Point2D(x,y0));
            }
            catch (Throwable e)
            {
                continue; // most likely an invalid number
            }
        }
        Log.logIfFalse(true, "nb breakpoints after filtering= " + breakPoints.size());
        if( breakPoints.size() < 2 ){
            Log.logObject("Invalid previous baseline, ignoring.");
            return null; 
        }
         
        boolean recalculateBreakPoints = false;
        
        switch( type )
        {
            case BXR_SPLINE:
            recalculateBreakPoints = true;
            // The cast needs a Double in the settings; parseSettings, whittakerBaseline and
            // bxrBaseline all store lambda that way.
            double lambda = (double) previousconfig.getSettings().get("bxr_spline.lambda");   
            Log.logObject( StringUtils2.centerWithDashes(" calculating BXR AUTO BASELINE CORRECTION with preestablished breakpoints and lambda= " + lambda) );
            y = solveBxrMulti(spect,lambda, 
                    (boolean) previousconfig.getSettings().get("useRegionalBaseLine") ,
                            (String) previousconfig.getSettings().get("regionalSettings"));
            break;
        case CMX_SPLINE:
            // CMX points are snapped onto the raw data instead of onto a refitted curve.
            y = data;
            recalculateBreakPoints = true;
            break;
        // LINEAR points also take their y from the raw data, but they are neither trimmed nor
        // given end anchors below.
        case LINEAR:
            y = data;
            break;
        case WHITTAKER_SPLINE:
            recalculateBreakPoints = true;
            lambda = (double) previousconfig.getSettings().get("wh_spline.lambda");  
            Log.logObject( StringUtils2.centerWithDashes(" calculating Whittaker AUTO BASELINE CORRECTION with preestablished breakpoints and lambda= " + lambda) );
            y = solveWhittakerMulti(spect,lambda, 
                         (boolean) previousconfig.getSettings().get("useRegionalBaseLine") ,
                             (String) previousconfig.getSettings().get("regionalSettings"));
            break;
        case LAST_BASELINE:
        case FROM_FILE: 
            // These types have no break-point form to rebuild from.
            throw new IllegalStateException();
        default:
            break;
        }
            
        // take each break point's y value from the computed baseline
        for (int i = 0; i < breakPoints.size(); i++) {
            double x = breakPoints.get(i).getX();
            // The cast truncates: x = 1023.7 reads y[1023]. The range check above keeps the index
            // inside the array.
            double newy = y[(int) x]; 
            breakPoints.set(i,new Point2D(x,newy));
        } 
        
        if(recalculateBreakPoints){
            Log.logIfFalse(true, "before removing end points, # of points= " + breakPoints.size());
            // Clears the ends so the points added below, at 0, length-2 and length-1, are the only
            // ones there.
            breakPoints.removeIf(p -> p.getX() < 1 || p.getX() > length-3 );  
        }
        
        Log.logIfFalse(true, "after removal of end points, remaining # points= " + breakPoints.size());
        
        if(type == BaselineType.WHITTAKER_SPLINE || type == BaselineType.BXR_SPLINE|| type == BaselineType.CMX_SPLINE ){
            // Both end values are 30 Hz averages of the fitted curve. Giving the last two points
            // the same value makes the curve end flat.
            final int windowSizePts = (int)spect.convertTo(Unit.HZ, Unit.PTS, 30);
            Log.logIfFalse(true, "windowSizePts for averaging =" + windowSizePts);
            final double avgFirst = ArrayMath.mean( y, 0, windowSizePts );
            final double avgLast = ArrayMath.mean( y, length-1 - windowSizePts, length-1);
            breakPoints.add( new Point2D(0.0, avgFirst) );   
            breakPoints.add( new Point2D(length-2, avgLast) );
            breakPoints.add( new Point2D(length-1, avgLast) ); 
        }
        
        Log.logIfFalse(true, "creating a new baseline with " + breakPoints.size() + " break points");
        final Point2D[] bpsArray = breakPoints.toArray(new Point2D[breakPoints.size()]);
        final BaselineCorrection baseline = new BaselineCorrection(previousconfig, bpsArray);
        
        return baseline;
    }
   
    /**
     * Same steps as whittakerBaseline, but the curve comes from solveBxrMulti and the settings use
     * the bxr_spline keys.
     */
    public static final BaselineCorrection bxrBaseline( final Spectrum2 spect, int numBp, double lambda, boolean useRegionalBaseline, String regionalBaseLSettings){   
        Log.logIfFalse(true, "numBreakPoints= " + numBp);
        FxThread.assertThread(false);
        Preconditions.checkNotNull( spect );
        Preconditions.checkNotNull( spect.getData() );
        Log.logObject( StringUtils2.centerWithDashes(" STARTING BXR AUTO BASELINE CORRECTION with default lambda= " + lambda) );
        
        final double[] y = solveBxrMulti(spect, lambda,  useRegionalBaseline,  regionalBaseLSettings); 
        final Point2D[] breakPoints = uniformBreakPoints(spect,y, spect.getLength() / numBp); // the size of the window is the length scan / the number of break points
 
        Map<String, Object> settings = new HashMap<String , Object>(); 
        settings.put("bxr_spline.num.bp", numBp);  
        settings.put("bxr_spline.lambda", lambda);  
        settings.put("useRegionalBaseLine", useRegionalBaseline); 
        settings.put("regionalSettings", regionalBaseLSettings);       
   
        final BaselineConfig config = new BaselineConfig(BaselineType.BXR_SPLINE, settings);
        final BaselineCorrection baseline = new BaselineCorrection(config, breakPoints);
        
        return baseline;
    }  

    /**
     * Samples y at windowSizePts, 2*windowSizePts and so on, drops the last sample, then adds
     * averaged anchors at 0, lastIndex-1 and lastIndex. For example, 1000 points with a window of
     * 300 sample 300, 600 and 900, drop 900, and end with five points. windowSizePts must be
     * positive and below y.length: with no samples, remove(-1) throws.
     */
    private static final Point2D[] uniformBreakPoints(Spectrum2 spect,double[] y, int windowSizePts)
    {
        final int lastIndex = spect.getData().length - 1;
        final List<Point2D> breakPoints = Lists.newLinkedList();
        int index = windowSizePts;
        while( index < y.length )
        {
            Point2D point = new Point2D(index, y[index]);
            breakPoints.add(point);
            index += windowSizePts;
        }
        // The last sample can fall within one window of the end anchors, as 900 does against 998
        // and 999 above; removing it leaves the closing stretch to the averaged anchors.
        breakPoints.remove(breakPoints.size() - 1);  // drop the last interior break point
 
        // 30 Hz in points, the same end-averaging width that linearBaseline and
        // baselineFromBreakPoints use.
        final int windowSizePts2 = (int)spect.convertTo(Unit.HZ, Unit.PTS, 30);
        final double avgFirst = ArrayMath.mean( y, 0, windowSizePts2 );
        final double avgLast = ArrayMath.mean( y, lastIndex - windowSizePts2, lastIndex );
        breakPoints.add( new Point2D(0.0, avgFirst) );   
        breakPoints.add( new Point2D(lastIndex-1, avgLast) );
        breakPoints.add( new Point2D(lastIndex, avgLast) ); 
  
        return breakPoints.toArray(new Point2D[breakPoints.size()]);
    } 
     
  //_______________________________ Point2D( PTS, Y) <-- regress points on either side of x if available...    
    public static final Point2D regressPoint( final int x, final double[] data, final boolean[] mask)
    {
        // Fits a straight line through the unmasked points within width = length/50 on each side
        // of x, plus x itself, and returns the fitted value at x. With 5000 points the width is
        // 100. When no fit is accepted, the raw data[x] is returned.
        Preconditions.checkArgument( mask == null || mask.length == data.length );
        Preconditions.checkArgument( x >= 0 && x < data.length );

        final int widthDivisor = 50;
        final double minNonMaskedPercentage = 0.5;
        final int width = Math.max(1, data.length / widthDivisor);

        int count = 0;
        final SimpleRegression regression = new SimpleRegression(true);
        if (mask != null) {
            // With i = 0, an unmasked x is added twice more, so x alone gives three observations,
            // all at the same abscissa. The slope is then NaN and the raw value is returned.
            regression.addObservation(new double[]{x}, data[x]);
            for (int i = 0; i < width; i++) {
                if (x - i >= 0 && !mask[x - i]) {
                    regression.addObservation(new double[]{x - i}, data[x - i]);
                    count++;
                }
                if (x + i < data.length && !mask[x + i]) {
                    regression.addObservation(new double[]{x + i}, data[x + i]);
                    count++;
                }
            }
        }

        boolean correct = true;
        correct = correct && regression.getN() >= 3;
        // A masked x is replaced only if more than half of the 2*width slots are unmasked: more
        // than 100 of 200 when the width is 100. With a null mask there are no observations, so
        // this line is short-circuited and never reads mask.
        correct = correct && (!mask[x] || ((double) count / (width * 2) > minNonMaskedPercentage));
        if (correct) {
            if (Double.isNaN(regression.getSlope())) {
                return new Point2D(x, data[x]);
            } else {
                return new Point2D(x, regression.getSlope() * x + regression.getIntercept());
            }
        } else {
            return new Point2D(x, data[x]);
        }
    }
    
    /**
     * Any failure is caught and returns the Integer -1337: a null preference string failing the
     * split, an index past the last ':' entry, or an unparsable number. Callers test for -1337
     * after intValue or doubleValue.
     */
    public static final Number parseValueAt(String prefName,int index){ 
        Number valueStr = -1337;  
        String prefTxt = Prefs.getString( prefName );
        
        try{ 
            String[] values = prefTxt.split(":"); 
             
            valueStr = Double.parseDouble( values[index].trim() );
            
        } catch ( Throwable ex ){
            valueStr = -1337;
        } 
        return valueStr;  
    }
    /**
     * Scans comma-separated name:value entries and parses the value of the first exact name match.
     * A missing name or a bad number gives -1337. An entry with no ':' that comes before the match
     * throws, which also ends the scan with -1337.
     */
    private static final Number lookupNumber( String prefAllValues, String prefName )
    {
        Number valueStr = -1337; 
        try
        { 
            String[] listpreffNameValue = prefAllValues.split(",");
            for (String prefNameValue : listpreffNameValue){ 
                String[] splitNameValue = prefNameValue.split(":"); 
                if( prefName.equals( splitNameValue[0] ) )
                    return Double.parseDouble( splitNameValue[1].trim() ); 
            }
        }catch( Throwable ex ){
            valueStr = -1337;
        } 
        return valueStr;
    }
    /**
     * Returns only the field after the first ':' of the matching entry, which is why
     * encodeSettings stores any ':' inside the value as '&'. An absent name, or an error anywhere
     * in the scan, gives "".
     */
    private static final String lookupString( String prefAllValues, String prefName )
    {
        String valueStr = "";  
        try{ 
            String[] listpreffNameValue = prefAllValues.split(",");
            for (String prefNameValue : listpreffNameValue){ 
                String[] splitNameValue = prefNameValue.split(":"); 
                if( prefName.equals( splitNameValue[0] ) ){ // restore the special tokens '&' -> ':' and ';' -> ','
                    String outputValue = splitNameValue[1].trim();
                    outputValue = outputValue.replaceAll("\\&", ":");
                    outputValue = outputValue.replaceAll("\\;", ",");
                    return outputValue ;
                }
            }
        }catch( Throwable ex ){
            valueStr = "";
        } 
        return valueStr;
    }
   
    /**
     * Returns the whole-spectrum asymmetric Whittaker fit, with regional fits written over it.
     * Weights start at 1, except in the water region. Noise is estimated once, from the data minus
     * a 32-point running mean. Each region is then fitted with its own lambda, and its curve is
     * copied into the main baseline over its points.
     */
    public static final double[] solveWhittakerMulti( final Spectrum2 spect,double lambdaDefault,boolean useRegionalBaseline, String regionalBaseLineSettings) { 
        Preconditions.checkNotNull( regionalBaseLineSettings );
         
        //_________________ This is the list of regions. It always contains the Default whole spectrum baseline defined by Lambda Default 
        List<PhaseRegion> regions = new ArrayList<PhaseRegion>(); 
      
        if(useRegionalBaseline && !regionalBaseLineSettings.isEmpty())
            regions.addAll( PhaseRegion.parseRegions(spect, regionalBaseLineSettings) ); 
         
        //____________________ the default region spans the whole spectrum
        DoubleRange pointsRange = new DoubleRange( 0.0, spect.getData().length - 1);
        DoubleRange ppmRange =  PeakMath.toRange( pointsRange, Unit.PTS, Unit.PPM, spect );   
        
        // Inserting at index 0 keeps the whole-spectrum region first; the final merge relies on
        // that order.
        regions.add(0, new PhaseRegion(spect, ppmRange , lambdaDefault)); 
         
        double[][] baselines = new double[regions.size()][spect.getData().length]; 
        
        final Spectrum2 workingSpect = new Spectrum2(spect);
        final int WINDOW = 512; 
        final int N = 32;
        final double[] x = spect.getData().clone();
        final double[] kernel = new double[ N ];
        final DenseVector y = new DenseVector( x );
        final double SCALE = 1.0 / N;
        final int n = x.length;
        double[] newData;        
        IntegerRange indices = WaterRegionFinder.findRegion( spect, true ).toIntRange();
        // initNoise is only logged; the fits use aNoise from the filtered data.
        double initNoise = PeakMath.computeResidualArea(spect, WINDOW);
        Log.logIfFalse(true,"initial noise= " + initNoise);
        // kernel is filled with ones and scaled to a 1/N moving average, so newData is x minus its
        // local mean.
        java.util.Arrays.fill(kernel, 1.0);
        ArrayMath.scale(kernel, SCALE);
       
        // MathArrays.convolve returns n+31 values. With the 31 offset, newData[i] is x[i] minus
        // the mean of x[i..i+31], where positions past the end count as zero in that mean.
        double filteredData[] = MathArrays.convolve(x, kernel);   
        int filterNoiseOffset = N - 1;
        newData = new double[n]; 
        for (int i = 0; i < n; i++){ 
            newData[i] = x[i] - filteredData[ i + filterNoiseOffset ];
        } 
        
        workingSpect.setData(newData);
        double aNoise = PeakMath.computeResidualArea(workingSpect, WINDOW);
        Log.logIfFalse(true,"revised noise from mean filter= " + aNoise); 
        
        DenseVector w = new DenseVector( n );
        for (int i = 0; i < n; i++)    
            w.set(i, 1.0);
        // Points inside the region found by WaterRegionFinder start with zero weight, so they never
        // pull the fit toward them.
        indices.forEach( i -> w.set( i, 0.0 ) );
 
       for (int r=0; r< regions.size(); r++) 
       {

           // The lambda comes from the region; region 0 carries lambdaDefault.
           double lambda = regions.get(r).getLambda();  
           DenseVector b = new DenseVector( n );
           b.set(w);
              
            // build the Whittaker D'D second-difference penalty matrix
            LowerSymmBandMatrix DTD = ArrayMath.biharmonicMatrix(n); 
            DTD.scale(lambda); 
           
            // The scaled penalty diagonal is saved so that each pass can reset it to penalty plus
            // current weights; without the reset, the weights would pile up across passes.
            double[] baseValues = new double[ y.size() ];
            for (int i=0; i<n; i++)
                baseValues[i] = DTD.get(i, i);
          
            DenseVector fit = new DenseVector( n );
            DenseVector z = new DenseVector( n ); 
            int iterations; 
             
            // There is no convergence test: the loop runs 29 solves, and the log reports 30
            // because the counter ends one past the last pass.
            for (iterations = 1; iterations < 30.0; iterations++)
            {   
                for (int i = 0; i < n; i++)   
                    z.set(i, y.get(i)*b.get(i)); 
                
                for (int i=0; i<n; i++)  
                    DTD.set(i,i, baseValues[i] + b.get(i));
                 
                DTD.solve(z, fit); // fit = (DTD + W)^-1 * W y

                // residuals above the noise level; sum up the negative ones
                double negativeDeltaSum = 0.0;
                double thresholdPosidelta = 0.0;
                for (int i = 0; i < n; i++)
                {
                    // Residuals are measured against fit plus aNoise, so z holds y - fit - aNoise
                    // for the reweighting below.
                    double delta = y.get(i) - fit.get(i) - aNoise;
                    z.set(i, delta);
                    if (delta < 0.0)
                        negativeDeltaSum += delta;
                }

                // points above the baseline lose their weight, the others are reweighted
                for (int i = 0; i < n; i++)
                {
                    // z already has aNoise subtracted once, so this test drops points lying more
                    // than twice the noise above the fit. negativeDeltaSum is zero or
                    // negative, so the exponent is negative and the weights of points below the
                    // fit shrink as their distance grows. If no residual is negative, the division
                    // is by zero.
                    if (z.get(i) - aNoise >= 0.0)
                        b.set(i, 0.0);
                    else
                        b.set(i, w.get(i) * Math.exp(iterations * Math.abs(z.get(i)) / negativeDeltaSum));
                }
            }
            
            baselines[r] = fit.getData();
            Log.logObject("finished Witthaker in " + iterations + " iterations");
        }
 
       // Regions from index 1 up overwrite the whole-spectrum baseline only at their own point
       // indices. Where regions overlap, the later one in the list wins.
       if(regions.size() == 1 )
           return baselines[0];
       else
       {
           for (int r=1; r< regions.size(); r++) {
               final int rr = r;  
               regions.get(r).getRegionPts().forEach( x0 -> baselines[0][x0] = baselines[rr][x0] );
           }
       }
       return baselines[0];  
    }
       
    /**
     * Same region scheme as solveWhittakerMulti, but each region's curve comes from solveBxr. The
     * weights and noise are recomputed inside the region loop, and the lambda parameter is reused
     * as the current region's lambda.
     */
    public static double[] solveBxrMulti(Spectrum2 rawSpect, double lambda,boolean useRegionalBaseline, String regionalBaseLineSettings) {  

       //_________________ This is the list of regions. It always contains the Default whole spectrum baseline defined by Lambda Default 
       List<PhaseRegion> regions = new ArrayList<PhaseRegion>();  
       if(useRegionalBaseline && !regionalBaseLineSettings.isEmpty())
           regions.addAll( PhaseRegion.parseRegions(rawSpect, regionalBaseLineSettings) );  
       
       //____________________ the default region spans the whole spectrum
       DoubleRange pointsRange = new DoubleRange( 0.0, rawSpect.getData().length - 1);
       DoubleRange ppmRange =  PeakMath.toRange( pointsRange, Unit.PTS, Unit.PPM, rawSpect );   
       
       regions.add(0, new PhaseRegion(rawSpect, ppmRange , lambda)); 
     
       double[][] baselines = new double[regions.size()][rawSpect.getData().length];
       
       for (int r=0; r< regions.size(); r++) 
       {
            lambda = regions.get(r).getLambda(); 
            
           Log.logObject("--------- ComputeBxrBreakpoints -------------");
           final Spectrum2 workingSpect = new Spectrum2(rawSpect);
           int WINDOW = 512; 
           int N = 32;
           final double[] x = rawSpect.getData().clone();
          
            int n = x.length;
            double[] newData;
            Log.logObject("# points= " + n);
                       
            IntegerRange indices = WaterRegionFinder.findRegion( rawSpect, true ).toIntRange();
            double initNoise = PeakMath.computeResidualArea(rawSpect, WINDOW);
            Log.logIfFalse(true,"initial noise= " + initNoise);
           
            double[] kernel = new double[ N ];
            for (int i=0; i< N; i++){    
                kernel[i] =  1.0/N; 
            }
            
            double filteredData[] = MathArrays.convolve(x, kernel);   

            newData = new double[n]; 
            for (int i = 0; i < n; i++){ 
                // Without an offset, filteredData[i] averages x[i-31..i], and missing leading
                // positions count as zero. So newData[i] is x[i] minus a trailing mean, unlike the
                // leading mean in solveWhittakerMulti.
                newData[i] = x[i] - filteredData[i];
            } 
            
            workingSpect.setData(newData);
            double aNoise = PeakMath.computeResidualArea(workingSpect, WINDOW);
            Log.logIfFalse(true,"revised noise from mean filter= " + aNoise); 
            
            DenseVector w = new DenseVector( n );
            for (int i = 0; i < n; i++)    
                w.set(i, 1.0);
            indices.forEach( i -> w.set( i, 0.0 ) );
           baselines[r] = solveBxr(x, w.getData(),lambda,aNoise );
       } 
       
       if(regions.size() == 1 )
           return baselines[0];
       else
       {
           // Each region's points from getLower to getUpper, both included, take that region's
           // fit; later regions override earlier ones.
           for (int r=1; r<regions.size(); r++) 
                for (int x0  = regions.get(r).getRegionPts().getLower(); x0 <= regions.get(r).getRegionPts().getUpper(); x0++) 
                    baselines[0][x0] = baselines[r][x0]; 
       }
       return baselines[0]; 
    }
    
    /**
     * Splits the spectrum into windows of length/n points and scans the left half forward, then
     * the right half backward. A window whose first unmasked point is not at its start shifts the
     * scan so the next window begins at that point. Otherwise, a break point is regressed at the
     * middle unmasked point, provided it lies more than half a window from the previous one. Four
     * end anchors are added last.
     */
    private static final Point2D[] autoBreakPoints(final Spectrum2 spect, final boolean[] mask, final int n)
    {
        Preconditions.checkNotNull( spect );
        Preconditions.checkNotNull( spect.getData() );
        Preconditions.checkArgument( spect.getLength() > 0 );
        
        final int interval = n;
        final double[] y = spect.getData();
        final int windowSizePts = y.length / interval;
        final int centerIndex = y.length / 2;

        assert windowSizePts >= 4;

        final List<Point2D> breakPoints = Lists.newLinkedList();
        int minBreakPointIndex = -windowSizePts;
        // start analysis a distance of analysis window from beginning and end of spectrum
        int iter = windowSizePts;
        while( iter < centerIndex - windowSizePts )
        {
            // count the unmasked points in the window and find the first one
            int peakCount = 0;
            int peakEdgePosition = -1;
            for( int i = 0; i < windowSizePts; i++ )
            {
                peakCount += mask[iter + i] ? 0 : 1;
                if( peakEdgePosition == -1 )
                {
                    peakEdgePosition = mask[iter + i] ? -1 : iter + i;
                }
            }

            if( peakEdgePosition != -1 && peakEdgePosition != iter 
                    && iter > minBreakPointIndex + windowSizePts )
            {
                // Next, iter += windowSizePts brings the scan exactly to peakEdgePosition. For
                // example, with a window of 100 and iter at 300, a first unmasked point at 340
                // moves iter to 240 and then to 340.
                iter = peakEdgePosition - windowSizePts;
            }
            else if( peakCount != 0 )
            {
                // walk to the middle of the unmasked points
                int locatorPeakCount; 
                // With 100 unmasked points the counter starts at 50 and reaches 0 on the 50th
                // unmasked point, so i = 49 when all are unmasked.
                locatorPeakCount = peakCount / 2;
                for (int i= 0; i < windowSizePts; i++ )
                { 
                    locatorPeakCount -= mask[iter + i] ? 0 : 1;
                    if( locatorPeakCount <= 0 )
                    {
                        if( iter + i > minBreakPointIndex + windowSizePts / 2 )
                        {
                            // create and store break point              
                            Point2D bp = regressPoint(iter + i, y, mask );
                            breakPoints.add(bp);
                            minBreakPointIndex = iter + i;
                        }
                        break;
                    }
                }
            }
            iter += windowSizePts;
        }

        int maxBreakPointIndex = y.length + windowSizePts;
        // Mirror of the left scan: windows run downward from iter, and maxBreakPointIndex tracks
        // the lowest break point placed so far.
        iter = y.length - 1 - windowSizePts;
         
        while( iter >= centerIndex + windowSizePts )
        {
            // count the unmasked points in the window and find the first one
            int peakCount = 0;
            int peakEdgePosition = -1;
            for( int i = 0; i < windowSizePts; i++ )
            {
                peakCount += mask[iter - i] ? 0 : 1;
                if( peakEdgePosition == -1 )
                {
                    peakEdgePosition = mask[iter - i] ? -1 : iter - i;
                }
            } 
            if( peakEdgePosition != -1 && peakEdgePosition != iter && 
                    iter < maxBreakPointIndex - windowSizePts )
            {
                iter = peakEdgePosition + windowSizePts;
            }
            else if( peakCount != 0 )
            {
                // walk to the middle of the unmasked points
                int locatorPeakCount; 
                locatorPeakCount = peakCount / 2;
                for (int i= 0; i<windowSizePts; i++ )
                {
                    locatorPeakCount -= mask[iter - i] ? 0 : 1;
                    if( locatorPeakCount <= 0 )
                    {
                        if( iter - i < maxBreakPointIndex - windowSizePts / 2 )
                        {
                            // create and store break point
                            Point2D bp = regressPoint(iter - i, y, mask );
                            breakPoints.add( bp );
                            maxBreakPointIndex = iter - i;
                        }
                        break;
                    }
                }
            }
            iter -= windowSizePts;
        }
       
        final int lastIndex = y.length - 1;
        Point2D bp = regressPoint(0, y, mask );
        breakPoints.add(bp); 
        // The inner anchors sit three quarters of a window in from each end; with a window of 400,
        // that is at 300 and at lastIndex-300.
        bp = regressPoint(windowSizePts * 3 / 4, y, mask );
        breakPoints.add(bp);
        bp = regressPoint(lastIndex - windowSizePts * 3 / 4, y, mask );
        breakPoints.add(bp);
        bp = regressPoint(lastIndex, y, mask );
        // The last anchor is moved to x = y.length, one past the final index, matching
        // linearBaseline's end point.
        breakPoints.add(new Point2D(bp.getX()+1, bp.getY()) );
        return breakPoints.toArray(new Point2D[breakPoints.size()]);
    }
    
   
    /**
     * Regresses a point at every interval-th index that is not masked, with no end anchors. For
     * example, 20000 points give an interval of 4, so indices 0, 4, ..., 19996 are tested. 12000
     * points give an interval of 2, which tests 6000 indices.
     */
    private static final Point2D[] sparseBreakPoints(final Spectrum2 spect, boolean[] signalMask)
    {
        Preconditions.checkNotNull( spect );
        Preconditions.checkNotNull( spect.getData() );
        Preconditions.checkArgument( spect.getLength() > 0 );
        Preconditions.checkNotNull( signalMask );
        Preconditions.checkArgument( signalMask.length == spect.getLength() );

        final int maxBreakPoints = 5000;
        final List<Point2D> breakPoints = Lists.newLinkedList();
        double[] data = spect.getData();
        // Spectra shorter than 5000 points use an interval of 1.
        int interval = Math.max(1, data.length / maxBreakPoints);
        for (int i = 0; i < data.length; i += interval) {
            if (!signalMask[i]) {
                Point2D breakPoint = regressPoint(i, data, signalMask);
                breakPoints.add(breakPoint);
            }
        }

        return breakPoints.toArray(new Point2D[breakPoints.size()]);
    }

    /**
     * Iteratively solves S z = Gx, starting from the mean of the spectrum. At points where the
     * current z lies above the spectrum, it adds d2 times the weight to the diagonal and uses d3*y
     * - 1 on the right side; elsewhere it uses -1. It stops after 30 passes, or when a pass leaves
     * z exactly unchanged, since the threshold is 0. For example, n = 1000 and λ = 1e-9 give λ·n^4
     * = 1000, so d1 = -1000/avgNoise.
     */
    public static double[] solveBxr( double[] spectrum, double[] weight, double λ, double avgNoise) {       
        double b = λ;
        double c = (-Math.sqrt(Math.PI/2.0))/avgNoise;
        int n = spectrum.length; 
        
        DenseVector y = new DenseVector( spectrum );
        DenseVector s = new DenseVector( weight );
        double d1 = (-b*Math.pow(n, 4))/avgNoise, d2 = 2.0*c, d3 = 2.0*c;
        LowerSymmBandMatrix S = ArrayMath.biharmonicMatrix(n);
        S.scale(2.0*d1);
       
        // keep the penalty diagonal so the weights can be added on each pass
        double[] baseValues = new double[ y.size() ];
        for (int i=0; i<n; i++)
            baseValues[i] = S.get(i, i);
        
        double avgSpectrum = ArrayMath.mean(y.getData());
        DenseVector z = new DenseVector( n );
        for (int i=0; i<n; i++)
            z.set(i, avgSpectrum);
        double error = 1.0, threshold = 0.0;
        int iternum = 0, maxiter = 30;
        double zCond;
        
        DenseVector temp1 = new DenseVector( n );
        DenseVector Gx = new DenseVector( n );
        
        while ((error > threshold) && (iternum<maxiter)) {
            // temp1 keeps the previous z, because solve below overwrites z in place.
            temp1.set( z );
            iternum++;
            for (int i = 0; i < n; i++) {
                zCond = z.get(i);
                if (zCond > y.get(i)) {
                    Gx.set(i, d3 * y.get(i) - 1.0 );
                    S.set(i, i, baseValues[i] + d2 * s.get(i) );
                } else {
                    Gx.set(i, -1.0 );
                    S.set(i, i, baseValues[i] );
                }
            }
            for (int i=0; i<n; i++)
                Gx.set( i, Gx.get(i) * s.get(i) );
             
            S.solve(Gx, z) ;
             
            // MTJ's add(-1, z) changes temp1 in place into temp1 - z, so error is the Euclidean
            // size of this pass's change.
            error = temp1.add(-1.0, z).norm(Vector.Norm.Two);
        }
         
        return z.getData();
    }
}
