package bratenia.ccma.experiment;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * An immutable chemical shift indicator (CSI) definition: the reference compound that a spectrum
 * is calibrated against, its concentration and the shape of its reference peak.
 */
public final class RefCsi {

    private final String name;
    private final Concentration concentration;
    private final double center;
    private final double height;
    private final double width;
    private final boolean imaginary;

    /**
     * Use {@link RefCsiFactory#create} to obtain instances.
     *
     * @param name name of the indicator
     * @param concentration defining concentration of the indicator
     * @param center position of the reference peak
     * @param height height of the reference peak
     * @param width width of the reference peak
     * @param imaginary whether this indicator has no physical reference peak
     */
    RefCsi(String name, Concentration concentration, double center, double height, double width, boolean imaginary) {
        this.name = Preconditions.checkNotNull(name);
        this.concentration = Preconditions.checkNotNull(concentration);
        this.center = center;
        this.height = height;
        this.width = width;
        this.imaginary = imaginary;
    }

    public String getName() {
        return name;
    }

    public Concentration getConcentration() {
        return concentration;
    }

    public double getCenter() {
        return center;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    /**
     * @return true if this indicator has no physical reference peak
     */
    public boolean isImaginary() {
        return imaginary;
    }

    /**
     * @return true if this is the indicator that stands for "no CSI"
     */
    public boolean isNone() {
        return this == RefCsiFactory.NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RefCsi)) {
            return false;
        }
        final RefCsi that = (RefCsi) o;
        return name.equals(that.name) && concentration.equals(that.concentration) && Double.compare(center, that.center) == 0
            && Double.compare(height, that.height) == 0 && Double.compare(width, that.width) == 0 && imaginary == that.imaginary;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, concentration, center, height, width, imaginary);
    }

    @Override
    public String toString() {
        return name;
    }
}
