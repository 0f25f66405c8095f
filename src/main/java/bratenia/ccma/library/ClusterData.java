/*
 * Mutable record of a cluster's ID and its lower and upper transform range expressions, filled by
 * setters that take either parsed expressions or text. The ID starts at -1, which isValid reports
 * as missing, while both ranges start at the default bounds. Only the ID must therefore be set
 * before a Cluster will accept the record.
 */
package bratenia.ccma.library;

import bratenia.utils.StringUtils2;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ParseError;
import bratenia.utils.log.Log;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public final class ClusterData {

	public static final double DEFAULT_LOWER_TRANSFORM_BOUND = -9999999.0;
	public static final double DEFAULT_UPPER_TRANSFORM_BOUND = 9999999.0;
	/**
	 * Parsed from the same numbers as the public bound constants, so an untouched record spans
	 * -9999999.0 to 9999999.0 ppm.
	 */
	private Expression lowerTransformRangePPM = Expression.parse("-9999999.0");
	private Expression upperTransformRangePPM = Expression.parse("9999999.0");
	private int clusterID = -1;

	public ClusterData() {
	}

	public ClusterData(final ClusterData otherCluster) {
		if (otherCluster == null) {
			throw new IllegalArgumentException("received null argument");
		}

		this.clusterID = otherCluster.clusterID;
		// The Expression references are shared with the source rather than parsed again.
		this.lowerTransformRangePPM = otherCluster.lowerTransformRangePPM;
		this.upperTransformRangePPM = otherCluster.upperTransformRangePPM;
	}

	public boolean isValid() {

		boolean valid = true;

		// -1 is the unset marker; the setters reject every negative ID, so -1 can only come from
		// the initial value.
		if (this.clusterID == -1) {
			Log.logObject(" * missing cluster id");
			valid = false;
		}
		

		assert this.lowerTransformRangePPM != null;
		
		assert this.upperTransformRangePPM != null;

		return valid;
	}

	public int getClusterID() {
		// With assertions disabled an unset record returns -1 here; toString goes through this
		// getter as well.
		assert this.clusterID >= 0;

		return this.clusterID;
	}

	public void setClusterID(final int clusterID) {
		if (clusterID < 0) {
			throw new IllegalArgumentException("cluster ID must be >= 0");
		}

		this.clusterID = clusterID;
	}

	public void setClusterID(final String clusterIDText) {
		try {
			// A parse failure becomes IllegalArgumentException. A negative value is rejected by
			// the int overload with its own message, which this catch does not intercept.
			final int clusterID = Integer.parseInt(clusterIDText);

			setClusterID(clusterID);
		} catch (final NumberFormatException e) {

			throw new IllegalArgumentException("can't parse cluster id: " + clusterIDText);
		}
	}
	
	public Expression getLowerTransformRangePPM() {
		assert this.lowerTransformRangePPM != null;

		return this.lowerTransformRangePPM;
	}


	public Expression getUpperTransformRangePPM() {
		assert this.upperTransformRangePPM != null;

		return this.upperTransformRangePPM;
	}


	public void setLowerTransformRangePPM(final Expression lowerTransformRange) {
		if (lowerTransformRange == null) {
			throw new IllegalArgumentException("can't set null peak 'lowerTransformRange' expression");
		}

		this.lowerTransformRangePPM = lowerTransformRange;
	}

	public void setUpperTransformRangePPM(final Expression upperTransformRange) {
		if (upperTransformRange == null) {
			throw new IllegalArgumentException("can't set null peak 'upperTransformRange' expression");
		}

		this.upperTransformRangePPM = upperTransformRange;
	}

	public void setLowerTransformRangePPM(final String lowerTransformRangeEx) {
		// The one-slot array receives the parser's error so that it can be quoted in the exception
		// when parse returns null.
		final ParseError[] exceptions = new ParseError[1];

		final Expression lowerTransformRange = Expression.parse(lowerTransformRangeEx, exceptions);

		if (lowerTransformRange == null) {
			throw new IllegalArgumentException("couldn't compile cluster 'lowerTransformRange' expression: " + lowerTransformRangeEx + ", because: " + exceptions[0]);
		}

		setLowerTransformRangePPM(lowerTransformRange);
	}


	public void setUpperTransformRangePPM(final String upperTransformRangeEx) {		
		final ParseError[] exceptions = new ParseError[1];

		final Expression upperTransformRange = Expression.parse(upperTransformRangeEx, exceptions);

		if (upperTransformRange == null) {
			throw new IllegalArgumentException("couldn't compile cluster 'upperTransformRange' expression: " + upperTransformRangeEx + ", because: " + exceptions[0]);
		}

		setUpperTransformRangePPM(upperTransformRange);
	}

	@Override public String toString() {
		return StringUtils2.format("[clusterData: id=%d]", getClusterID());
	}
}
