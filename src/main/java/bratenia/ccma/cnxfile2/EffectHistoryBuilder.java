/*
 * Collects spectrum-processing effects that a parser supplies one value at a time, and turns them
 * into an EffectHistory. The parser sets parameters on one of six nested builders through the
 * set/add methods. It then calls the matching add...Effect method, which builds the effect,
 * appends it to a shared list and resets that builder. buildHistory either keeps the list in parse
 * order or, while the ordered flag is false, sorts the effects into a fixed sequence that allows
 * at most one of each kind. clear empties the list and every builder but leaves the ordered flag
 * unchanged.
 */
package bratenia.ccma.cnxfile2;

import com.google.common.collect.Lists;

import java.util.List;

import javafx.geometry.Point2D;

import org.xml.sax.SAXParseException;

import bratenia.ccma.conversion.ConversionSettings.BaselineConfig;
import bratenia.ccma.conversion.ConversionSettings.BaselineType;
import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

final class EffectHistoryBuilder
{
    /**
     * Effects in the order their add methods succeeded; a build that throws appends nothing. The
     * fixed-order path removes entries from this list as it scans them.
     */
    private List<CorrectionFilter> effects;
    private final BcEffectBuilder bcBuilder;
    private final DcEffectBuilder dcBuilder;
    private final PhasingEffectBuilder phasingBuilder;
    private final RdEffectBuilder rdBuilder;
    private final ExpFidwEffectBuilder expFidwBuilder;
    private final WaterDeletionEffectBuilder waterDeletionBuilder;
    /**
     * False from construction, so buildHistory uses the fixed-order path until setOrdered(true) is
     * called.
     */
    private boolean ordered;

    EffectHistoryBuilder()
    {
        this.effects = Lists.newLinkedList();
        this.bcBuilder = new BcEffectBuilder();
        this.dcBuilder = new DcEffectBuilder();
        this.phasingBuilder = new PhasingEffectBuilder();
        this.rdBuilder = new RdEffectBuilder();
        this.expFidwBuilder = new ExpFidwEffectBuilder();
        this.waterDeletionBuilder = new WaterDeletionEffectBuilder();
        this.ordered = false;
    }

    /**
     * Empties the list and all nested builders between parses; the ordered flag keeps its current
     * value.
     */
    void clear()
    {
        this.effects.clear();
        this.bcBuilder.reset();
        this.dcBuilder.reset();
        this.phasingBuilder.reset();
        this.rdBuilder.reset();
        this.expFidwBuilder.reset();
        this.waterDeletionBuilder.reset();
    }

    void setOrdered(final boolean ordered)
    {
        this.ordered = ordered;
    }

    void setExpFidwValue(final double value)
    {
        this.expFidwBuilder.value = value;
    }

    /**
     * The argument becomes the builder's mhz value, which must be above 2.0 or an
     * IllegalArgumentException escapes instead of a SAXParseException. If build throws, the reset
     * below is skipped and the stored value stays until clear or a later successful add.
     */
    void addExpFidwEffect(final double id) throws SAXParseException
    {
        final LineBroadening effect = this.expFidwBuilder.build(id);
        this.effects.add(effect);
        this.expFidwBuilder.reset();
    }

    void setPhasingAmount(final double amount)
    {
        this.phasingBuilder.amount = amount;
    }

    void setPhasingOffset(final double offset)
    {
        this.phasingBuilder.offset = offset;
    }

    void addPhasingEffect() throws SAXParseException
    {
        final Phasing effect = this.phasingBuilder.build();
        this.effects.add(effect);
        this.phasingBuilder.reset();
    }

    void setWaterDeletionStart(final double start)
    {
        this.waterDeletionBuilder.start = start;
    }

    void setWaterDeletionEnd(final double end)
    {
        this.waterDeletionBuilder.end = end;
    }

    void addWaterDeletionEffect() throws SAXParseException
    {
        final RegionDeletion effect = this.waterDeletionBuilder.build();
        this.effects.add(effect);
        this.waterDeletionBuilder.reset();
    }

    /**
     * Adds a parameterless ReverseSpectrum. The ordered path keeps it, but the fixed-order path
     * treats it as an unknown type and returns null.
     */
    void addEmptyEffect()
    {
        final ReverseSpectrum effect = new ReverseSpectrum();
        this.effects.add(effect);
    }

    void setDcA(final double a)
    {
        this.dcBuilder.paramA = a;
    }

    void setDcB(final double b)
    {
        this.dcBuilder.paramB = b;
    }

    void setDcC(final double c)
    {
        this.dcBuilder.paramC = c;
    }

    void setDcD(final double d)
    {
        this.dcBuilder.paramD = d;
    }

    void setDcEnabled(final boolean enabled)
    {
        this.dcBuilder.enabled = enabled;
    }

    /**
     * A disabled dc builder returns null, so nothing is appended, yet all four parameters must
     * still be present or build throws. Once build returns, the builder is reset whether or not an
     * effect was added.
     */
    void addDcEffect() throws SAXParseException
    {
        final BaselineCorrection effect = this.dcBuilder.build();
        if (effect != null)
        {
            this.effects.add(effect);
        }
        this.dcBuilder.reset();
    }

    /**
     * Coordinates arrive one at a time; the bc builder pairs each x with a y to form a point, and
     * either may come first.
     */
    void addBcX(final double x) throws SAXParseException
    {
        this.bcBuilder.addX(x);
    }

    void addBcY(final double y) throws SAXParseException
    {
        this.bcBuilder.addY(y);
    }

    /**
     * Produces a BaselineCorrection just as addDcEffect does. In fixed-order mode, one bc and one
     * dc effect together therefore count as a duplicate and make the history null.
     */
    void addBcEffect() throws SAXParseException
    {
        final BaselineCorrection effect = this.bcBuilder.build();
        this.effects.add(effect);
        this.bcBuilder.reset();
    }

    void setRdA(final double a)
    {
        this.rdBuilder.paramA = a;
    }

    void setRdB(final double b)
    {
        this.rdBuilder.paramB = b;
    }

    void setRdC(final double c)
    {
        this.rdBuilder.paramC = c;
    }

    void setRdD(final double d)
    {
        this.rdBuilder.paramD = d;
    }

    void setRdE(final double e)
    {
        this.rdBuilder.paramE = e;
    }

    void setRdFlag(final boolean flag)
    {
        this.rdBuilder.flag = flag;
    }

    void setRdEnabled(final boolean enabled)
    {
        this.rdBuilder.enabled = enabled;
    }

    /**
     * As in addDcEffect, a disabled rd builder yields null and nothing is appended.
     */
    void addRdEffect() throws SAXParseException
    {
        final ShimCorrection effect = this.rdBuilder.build();
        if (effect != null)
        {
            this.effects.add(effect);
        }
        this.rdBuilder.reset();
    }

    /**
     * Returns null when the fixed-order path finds an illegal combination; callers never get a
     * partial history.
     */
    EffectHistory buildHistory()
    {
        EffectHistory history = null;
        if (this.ordered)
        {
            history = this.buildOrderedHistory();
        }
        else
        {
            Log.logObject("CNXFILE: generated old fixed order effect history.");
            history = this.buildFixedOrderHistory();
        }
        return history;
    }

    /**
     * Copies the list into an array in insertion order and leaves the list intact, so repeated
     * calls give the same effects until clear.
     */
    private EffectHistory buildOrderedHistory()
    {
        final CorrectionFilter[] array = this.effects.toArray(new CorrectionFilter[0]);
        return new EffectHistory(array);
    }

    /**
     * Sorts collected effects into the sequence LineBroadening, Phasing, RegionDeletion,
     * BaselineCorrection, ShimCorrection, whatever their parse order. Example: effects [Phasing,
     * LineBroadening] give a history with LineBroadening first. A second effect of any kind, or
     * any other type such as ReverseSpectrum, sets error and the result is null.
     */
    private EffectHistory buildFixedOrderHistory()
    {
        boolean error = false;
        EffectHistory history = new EffectHistory();
        LineBroadening expFidw = null;
        Phasing phasing = null;
        RegionDeletion regionDeletion = null;
        BaselineCorrection baselineCorrection = null;
        ShimCorrection shimCorrection = null;
        // Each effect is removed from the list as it is scanned. On error the loop stops early,
        // and any effects not yet scanned stay in the list.
        while (!this.effects.isEmpty() && !error)
        {
            final CorrectionFilter effect = this.effects.remove(0);
            if (effect instanceof LineBroadening)
            {
                error = (expFidw != null);
                expFidw = (LineBroadening)effect;
            }
            else if (effect instanceof Phasing)
            {
                error = (phasing != null);
                phasing = (Phasing)effect;
            }
            else if (effect instanceof RegionDeletion)
            {
                error = (regionDeletion != null);
                regionDeletion = (RegionDeletion)effect;
            }
            else if (effect instanceof BaselineCorrection)
            {
                error = (baselineCorrection != null);
                baselineCorrection = (BaselineCorrection)effect;
            }
            else if (effect instanceof ShimCorrection)
            {
                error = (shimCorrection != null);
                shimCorrection = (ShimCorrection)effect;
            }
            else
            {
                error = true;
            }
        }
        if (error)
        {
            Log.logObject("ERROR: we parsed some illegal effects");
            history = null;
        }
        else
        {
            // Each effect that is present is appended in turn; the reassignment keeps the history
            // that append returns.
            if (expFidw != null)
            {
                history = EffectHistory.append(history, expFidw);
            }
            if (phasing != null)
            {
                history = EffectHistory.append(history, phasing);
            }
            if (regionDeletion != null)
            {
                history = EffectHistory.append(history, regionDeletion);
            }
            if (baselineCorrection != null)
            {
                history = EffectHistory.append(history, baselineCorrection);
            }
            if (shimCorrection != null)
            {
                history = EffectHistory.append(history, shimCorrection);
            }
        }
        return history;
    }

    /**
     * Accumulates baseline points from interleaved x and y values. A half-filled point waits in
     * pendingX or pendingY until its partner arrives.
     */
    private static class BcEffectBuilder
    {
        private Double pendingX;
        private Double pendingY;
        private List<Point2D> points;

        BcEffectBuilder()
        {
            this.pendingX = null;
            this.pendingY = null;
            this.points = Lists.newLinkedList();
        }

        /**
         * A second x before its y means the pairing is broken, so parsing fails. Example: addX(1),
         * addY(2), addX(3) leaves points [(1,2)] with pendingX 3, and another addX then throws.
         */
        void addX(final double x) throws SAXParseException
        {
            if (this.pendingX != null)
            {
                throw new SAXParseException("bc x and y out of order", null);
            }
            this.pendingX = x;
            this.flushPoint();
        }

        void addY(final double y) throws SAXParseException
        {
            if (this.pendingY != null)
            {
                throw new SAXParseException("bc x and y out of order", null);
            }
            this.pendingY = y;
            this.flushPoint();
        }

        /**
         * A point is stored only when both halves are present, and both slots are then cleared for
         * the next pair.
         */
        private void flushPoint()
        {
            if (this.pendingX != null && this.pendingY != null)
            {
                this.points.add(new Point2D(this.pendingX, this.pendingY));
                this.pendingX = null;
                this.pendingY = null;
            }
        }

        /**
         * A trailing unpaired x or y is not included. One or two points configure a LINEAR
         * baseline, and three or more configure CMX_SPLINE; for example, 3 points give CMX_SPLINE.
         */
        BaselineCorrection build() throws SAXParseException
        {
            if (this.points.size() == 0)
            {
                throw new SAXParseException("empty bc effect", null);
            }
            final BaselineConfig config = new BaselineConfig(this.points.size() > 2 ? BaselineType.CMX_SPLINE
                    : BaselineType.LINEAR);
            return new BaselineCorrection(config, this.points.toArray(new Point2D[0]));
        }

        void reset()
        {
            this.pendingX = null;
            this.pendingY = null;
            this.points.clear();
        }
    }

    /**
     * Holds the four values for a parameterised BaselineCorrection. The boxed fields stay null
     * until set, so build can detect any that are missing.
     */
    private static class DcEffectBuilder
    {
        private Double paramA;
        private Double paramB;
        private Double paramC;
        private Double paramD;
        private boolean enabled;

        DcEffectBuilder()
        {
            this.paramA = null;
            this.paramB = null;
            this.paramC = null;
            this.paramD = null;
            // Enabled unless the parser turns it off; reset restores true.
            this.enabled = true;
        }

        BaselineCorrection build() throws SAXParseException
        {
            BaselineCorrection correction = null;
            if (this.paramA == null || this.paramC == null || this.paramB == null || this.paramD == null)
            {
                throw new SAXParseException("missing dc params", null);
            }
            if (this.enabled)
            {
                correction = new BaselineCorrection(this.paramA, this.paramB, this.paramC, this.paramD);
            }
            return correction;
        }

        void reset()
        {
            this.paramA = null;
            this.paramB = null;
            this.paramC = null;
            this.paramD = null;
            this.enabled = true;
        }
    }

    /**
     * Both amount and offset must be set; build passes them to Phasing in that order.
     */
    private static class PhasingEffectBuilder
    {
        private Double amount;
        private Double offset;

        PhasingEffectBuilder()
        {
            this.amount = null;
            this.offset = null;
        }

        Phasing build() throws SAXParseException
        {
            if (this.offset == null || this.amount == null)
            {
                throw new SAXParseException("empty phasing effect", null);
            }
            return new Phasing(this.amount, this.offset);
        }

        void reset()
        {
            this.amount = null;
            this.offset = null;
        }
    }

    /**
     * Collects five numeric parameters and a flag for a ShimCorrection. The flag is boxed so that
     * a missing value can be detected.
     */
    private static class RdEffectBuilder
    {
        private Double paramA;
        private Double paramB;
        private Double paramC;
        private Double paramD;
        private Double paramE;
        private Boolean flag;
        private boolean enabled;

        RdEffectBuilder()
        {
            this.paramA = null;
            this.paramB = null;
            this.paramC = null;
            this.paramD = null;
            this.paramE = null;
            this.flag = null;
            this.enabled = true;
        }

        ShimCorrection build() throws SAXParseException
        {
            ShimCorrection correction = null;
            if (this.paramA == null || this.paramB == null || this.paramC == null || this.paramD == null
                    || this.paramE == null || this.flag == null)
            {
                throw new SAXParseException("missing rd params", null);
            }
            // Parameters go to the constructor in the order A, D, C, B, then flag and E, followed
            // by two fixed values that are not read from the file.
            if (this.enabled)
            {
                correction = new ShimCorrection(this.paramA, this.paramD, this.paramC, this.paramB, this.flag,
                        this.paramE, 0.024493863421798, 1);
            }
            return correction;
        }

        void reset()
        {
            this.paramA = null;
            this.paramB = null;
            this.paramC = null;
            this.paramD = null;
            this.paramE = null;
            this.flag = null;
            this.enabled = true;
        }
    }

    /**
     * Holds the single value for a LineBroadening; the mhz figure is supplied by whoever calls
     * build.
     */
    private static class ExpFidwEffectBuilder
    {
        private Double value;

        ExpFidwEffectBuilder()
        {
            this.value = null;
        }

        LineBroadening build(final double mhz) throws SAXParseException
        {
            // Example: an mhz of 2.0 or lower throws IllegalArgumentException before the
            // missing-value check, so a bad mhz is reported even when value was never set.
            if (mhz <= 2.0)
            {
                throw new IllegalArgumentException();
            }
            if (this.value == null)
            {
                throw new SAXParseException("empty exp fidw effect", null);
            }
            return new LineBroadening(this.value, mhz);
        }

        void reset()
        {
            this.value = null;
        }
    }

    /**
     * Collects the start and end of a region to delete. build checks only that both are present
     * and passes them to DoubleRange unchanged.
     */
    private static class WaterDeletionEffectBuilder
    {
        private Double start;
        private Double end;

        WaterDeletionEffectBuilder()
        {
            this.start = null;
            this.end = null;
        }

        RegionDeletion build() throws SAXParseException
        {
            if (this.start == null || this.end == null)
            {
                throw new SAXParseException("empty water deletion effect", null);
            }
            final DoubleRange range = new DoubleRange(this.start, this.end);
            return new RegionDeletion(range);
        }

        void reset()
        {
            this.start = null;
            this.end = null;
        }
    }
}
