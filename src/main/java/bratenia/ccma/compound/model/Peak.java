/*
 * Holds the center, amplitude and width expressions of one peak. Each can be set from a string
 * through Expression.parse or from an Expression, and validate logs every missing one.
 * CalibratedCompoundBuilder reads them through the package-private getters and passes them to
 * Compound.addPeak.
 */
package bratenia.ccma.compound.model;

import bratenia.utils.expression.Expression;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class Peak {
    private static final Expression unsetCenter = null;
    private static final Expression unsetAmplitude = null;
    private static final Expression unsetWidth = null;

    /**
     * All three values start unset, so a peak validates only after each has been given a non-null
     * expression.
     */
    private Expression centerPpm = Peak.unsetCenter;
    private Expression amplitudeSi = Peak.unsetAmplitude;
    private Expression widthSw = Peak.unsetWidth;


    Expression getCenterPpm() {
        return this.centerPpm;
    }


    public void setCenterPpm(final Expression center) {
        this.centerPpm = center;
    }


    public void setCenterPpm(final String value) {
        // A null parse result, like a null Expression passed directly, leaves the center marked
        // missing.
        this.centerPpm = Expression.parse(value);

        if (this.centerPpm == null) {
            this.centerPpm = Peak.unsetCenter;
        }
    }


    Expression getAmplitudeSi() {
        return this.amplitudeSi;
    }


    public void setAmplitudeSi(final Expression amplitude) {
        this.amplitudeSi = amplitude;
    }


    public void setAmplitudeSi(final String value) {
        this.amplitudeSi = Expression.parse(value);

        if (this.amplitudeSi == null) {
            this.amplitudeSi = Peak.unsetAmplitude;
        }
    }


    Expression getWidthSw() {
        return this.widthSw;
    }


    public void setWidthSw(final Expression width) {
        this.widthSw = width;
    }


    public void setWidthSw(final String value) {
        this.widthSw = Expression.parse(value);

        if (this.widthSw == null) {
            this.widthSw = Peak.unsetWidth;
        }
    }


    boolean validate() {
        // Each field is tested on its own, so every missing value is logged.
        boolean okay = true;

        if (this.centerPpm == Peak.unsetCenter) {
            Log.logObject(" * missing centerPpm");
            okay = false;
        }
        if (this.amplitudeSi == Peak.unsetAmplitude) {
            Log.logObject(" * missing amplitude");
            okay = false;
        }
        if (this.widthSw == Peak.unsetWidth) {
            Log.logObject(" * missing width");
            okay = false;
        }

        return okay;
    }

}
