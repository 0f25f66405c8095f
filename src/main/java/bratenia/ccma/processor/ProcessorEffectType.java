/*
 * Enumerates the six correction effects the processor offers, each paired with a display label and
 * a classpath path to its 24x24 icon. It converts both ways between the enum and the effect
 * objects: fromEffect classifies an existing CorrectionFilter by its runtime class, and
 * createEffect builds a new filter with starting parameters for a type. The label doubles as the
 * string form, so the label appears wherever the value is printed.
 */
package bratenia.ccma.processor;

import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.dualist.Labeled;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.scene.image.Image;

public enum ProcessorEffectType implements Labeled {
    LINE_BROADENING(
        Messages.effectDetailsLineBroadening$,
        "/graphics/icons/processor/24x24/line.broadening.png"),
    PHASING(Messages.effectDetailsPhasing$, "/graphics/icons/processor/24x24/phasing.png"),
    BASELINE_CORRECTION(
        Messages.effectDetailsBaselineCorrection$,
        "/graphics/icons/processor/24x24/baseline.correction.png"),
    SHIM_CORRECTION(
        Messages.effectDetailsShimCorrection$,
        "/graphics/icons/processor/24x24/shim.correction.png"),
    REGION_DELETION(
        Messages.effectDetailsRegionDeletion$,
        "/graphics/icons/processor/24x24/region.deletion.png"),
    REVERSE(
        Messages.effectDetailsReverseSpectrum$,
        "/graphics/icons/processor/24x24/reverse.png");
    
    private final String name;
    private final String iconPath;
    /**
     * Both arguments are checked before assignment, so a null label or path fails with
     * NullPointerException while the enum class initializes, and every constant that exists
     * afterwards holds non-null values.
     */
    private ProcessorEffectType(String name, String iconPath) {
        Preconditions.checkNotNull(iconPath);
        Preconditions.checkNotNull(name);
        this.name = name;
        this.iconPath = iconPath;
    }
    
    @Override
    public String getLabel() {
        return name;
    }
    
    public String getIconPath() {
        return iconPath;
    }
    
    /**
     * Nothing is stored here; each call hands the path to ImageUtils.loadImage again.
     */
    public Image getIcon() {
        return ImageUtils.loadImage(getIconPath());
    }
    
    @Override
    public String toString() {
        return getLabel();
    }

    /**
     * Tests the runtime class in a fixed order and returns the first match, so a filter that is an
     * instance of two listed classes gets the earlier type; a null argument or any other filter
     * class falls through every test and throws IllegalArgumentException.
     */
    public static final ProcessorEffectType fromEffect(CorrectionFilter effect) {
        if (effect instanceof Phasing) {
            return PHASING;
        } else if (effect instanceof BaselineCorrection) {
            return BASELINE_CORRECTION;
        } else if (effect instanceof ShimCorrection) {
            return SHIM_CORRECTION;
        } else if (effect instanceof LineBroadening) {
            return LINE_BROADENING;
        } else if (effect instanceof RegionDeletion) {
            return REGION_DELETION;
        } else if (effect instanceof ReverseSpectrum) {
            return REVERSE;
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * Switching on a null type throws NullPointerException before any case is tried; the trailing
     * throw is reached only by a constant that has no case below.
     */
    public static final CorrectionFilter createEffect(ProcessorEffectType type) {
        switch(type) {
        case LINE_BROADENING:
            return new LineBroadening(0.,100.);
        case PHASING:
            return new Phasing();
        case BASELINE_CORRECTION:
            return new BaselineCorrection(0.,0.,0.,0.);
        case SHIM_CORRECTION:
            return new ShimCorrection();
        case REGION_DELETION:
            return new RegionDeletion(new DoubleRange(0.,1.));
        case REVERSE:
            return new ReverseSpectrum();
        }
        throw new IllegalArgumentException();
    }
}
