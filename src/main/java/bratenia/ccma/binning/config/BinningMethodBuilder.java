/*
 * Collects binning settings as strings and builds a BinningMethod from them. Each setter parses
 * its input at once and stores null in place of a value it cannot parse, without throwing. Only
 * one of the three method setters may be called; a second call throws IllegalStateException. build
 * runs isValid, which logs every problem it finds. It then hands the parsed fields to the factory
 * method for the chosen kind, or returns null if any required field is missing or bad.
 */
package bratenia.ccma.binning.config;

import bratenia.ccma.binning.BinningMethod;
import bratenia.ccma.binning.wizard.BinningConfig;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class BinningMethodBuilder {
    
    ////////////////////////////////////////////////////////////////////////////////////
    /////          Methods
    ////////////////////////////////////////////////////////////////////////////////////
    private BinningConfig.BinningMethod type;
    private Double size;
    /**
     * Stays false unless setStandardMethod receives Boolean.TRUE.
     */
    private boolean byNumber = false;
    private DoubleRange range;
    
    private UUID uuid;
    
    private Path path;
    
    /**
     * Starts empty, so having no exclude regions is valid. Null marks a failed region parse.
     */
    private List<DoubleRange> excludeRegions = Lists.newArrayList();
    private BinningConfig.TargetLine target;
    private BinningConfig.Normalization normalization;
        
    ////////////////////////////////////////////////////////////////////////////////////
    /////          Validation
    ////////////////////////////////////////////////////////////////////////////////////

    private boolean isValid() {
        boolean valid = true;
        String problems = "";
        if (type == null) {
            valid = false;
            problems += " * unparseable Method\n";
        }
        else {
            switch (type) {
                case STANDARD:
                    // A non-positive size is rejected here, so the positive-size precondition in
                    // BinningMethod's constructor cannot trip during build.
                    if (size == null || size <= 0) {
                        valid = false;
                        problems += " * bad size of bins\n";
                    }

                    if (range == null || range.isPoint()) {
                        valid = false;
                        problems += " * bad binning range\n";
                    }
                    break;
                
                case TARGETED:
                    if (uuid == null) {
                        valid = false;
                        problems += " * bad compoundset UUID\n";
                    }
                    break;
                    
                case CUSTOM:
                    if (path == null) {
                        valid = false;
                        problems += " * bad custom bin file\n";
                    }
                    break;
            }
        }

        if (excludeRegions == null) {
            valid = false;
            problems += " * bad exclude regions";
        }

        if (target == null) {
            valid = false;
            problems += " * bad target line\n";
        }

        if (normalization == null) {
            valid = false;
            problems += " * bad normalization\n";
        }

        // All problems are gathered before this single log call, so one warning lists every bad
        // field.
        if (!valid) {
            Log.logObject("WARNING: unable to fully parse binning configuration:\n" + problems);
        }
        return valid;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    /////          Setters
    ////////////////////////////////////////////////////////////////////////////////////

    public void setStandardMethod(String size, String min, String max, Boolean byNumber) {
        // type is set before parsing, so even a call whose numbers fail to parse counts as the
        // single allowed method call.
        Preconditions.checkState(type == null, "method must only be set once!");
        this.type = BinningConfig.BinningMethod.STANDARD;
        try {
            this.size = Double.parseDouble(size);
            double minVal = Double.parseDouble(min);
            double maxVal = Double.parseDouble(max);
            range = new DoubleRange(minVal, maxVal);
        }
        catch (NumberFormatException | NullPointerException ex) {
            this.size = null;
            this.range = null;
        }

        // A null flag counts as false.
        this.byNumber = (byNumber == Boolean.TRUE);
    }

    public void setTargettedMethod(String u) {
        Preconditions.checkState(type == null, "method must only be set once!");
        this.type = BinningConfig.BinningMethod.TARGETED;
        // A null or malformed UUID string leaves uuid null, which isValid then reports.
        if (u != null) {
            try {
                uuid = UUID.fromString(u);
            }
            catch (IllegalArgumentException ex) {
                uuid = null;
            }
        }
    }

    public void setCustomMethod(String p) {
        Preconditions.checkState(type == null, "method must only be set once!");
        this.type = BinningConfig.BinningMethod.CUSTOM;
        if (p != null) {
            path = Paths.get(p);
        }
    }

    public void addExcludeRegion(String min, String max) {
        // Any failure sets the list to null for good. Later calls then throw inside this try,
        // because the list is null, and the catch keeps it null. A single bad region therefore
        // makes the builder invalid.
        try {
            double minVal = Double.parseDouble(min);
            double maxVal = Double.parseDouble(max);
            this.excludeRegions.add(new DoubleRange(minVal, maxVal));
        }
        catch (Exception ex) {
            this.excludeRegions = null;
        }
    }

    public void setTargetLine(String t) {
        try {
            // Any exception from parse clears the target. A later successful call replaces the
            // value.
            this.target = BinningConfig.TargetLine.parse(t);
        }
        catch (Exception ex) {
            this.target = null;
        }
    }

    public void setNormalization(String n) {
        try {
            this.normalization = BinningConfig.Normalization.parse(n);
        }
        catch (Exception ex) {
            this.normalization = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    /////          Building
    ////////////////////////////////////////////////////////////////////////////////////
    
    BinningMethod build() {
        // isValid has already confirmed the fields the chosen factory needs, so the factory
        // preconditions hold and unboxing size cannot fail. Each build makes a new array from the
        // exclude-region list.
        if (isValid()) {
            BinningMethod method = null;
            switch (type) {
                case STANDARD:
                    method = BinningMethod.createStandard(
                        this.size,
                        this.byNumber,
                        this.range,
                        this.excludeRegions.toArray(new DoubleRange[0]),
                        this.target,
                        this.normalization
                    );
                    break;
                case TARGETED:
                    method = BinningMethod.createTargeted(
                        this.uuid,
                        this.excludeRegions.toArray(new DoubleRange[0]),
                        this.target,
                        this.normalization
                    );
                    break;
                case CUSTOM:
                    method = BinningMethod.createCustom(
                        this.path,
                        this.excludeRegions.toArray(new DoubleRange[0]),
                        this.target,
                        this.normalization
                    );
                    break;
            }
            return method;
        }
        else {
            return null;
        }
    }
    
}
