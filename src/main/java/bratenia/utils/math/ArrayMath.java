package bratenia.utils.math;

import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

import no.uib.cipr.matrix.LowerSymmBandMatrix;

import org.apache.commons.io.EndianUtils;
import org.apache.commons.math3.stat.descriptive.moment.Variance;

public final class ArrayMath {

	private ArrayMath() {

		throw new UnsupportedOperationException();
	}

	/**
	 * Returns whether the given input value is a power of two.
	 * 
	 * @param n
	 * @return true if a power of two, or false otherwise.
	 */
	public static boolean isPowerOfTwo(long n) {

		if (n < 0)
			return false;

		// Uses floating-point logarithms, so exactness depends on rounding for large n. For n = 0,
		// log gives negative infinity, which rounds to Long.MIN_VALUE; the shift then uses its low
		// six bits, which are 0, giving 1, so 0 is not reported as a power of two.
		return n == (1L << (int)Math.round(Math.log(n) / Math.log(2.0)));
	}

	/**
	 * Rounds up to the next power of two
	 * 
	 * @param n
	 *            value
	 * @return smallest power of two great than or equal to n
	 */
	public static long nextPowerOfTwo(long n) {

		long answer;
		if (n < 0)
			answer = 1;
		else if (isPowerOfTwo(n))
			answer = n;
		else
			answer = 1L << (long)Math.ceil(Math.log(n) / Math.log(2.0));
		return answer;
	}

	/**
	 * Rounds up to the next power of two
	 * 
	 * @param n
	 *            value
	 * @return smallest power of two great than or equal to n
	 */
	public static int nextPowerOfTwo(int n) {

		// Results above Integer.MAX_VALUE are truncated by the cast.
		return (int)nextPowerOfTwo((long)n);
	}

	/**
	 * Compute the <i>arithmetic</i> mean
	 * 
	 * @return the <i>arithmetic</i> mean of the vector
	 */
	public static double mean(double ... x) {

		return mean(x, -1, -1);
	}

	/**
	 * Same as mean() above but between indexes 
	 * @return the <i>arithmetic</i> mean of the vector
	 */
	public static double mean(double x[], int start, int end) {
		
		// The pair (-1, -1) means the whole array. Other bounds are inclusive and are not range
		// checked.
		if(start==-1&&end==-1&&x!=null) {
			start=0;
			end=x.length-1;
		}

		double mean = 0;
		
		if(x!=null&&x.length>0)
			mean = sum(x,start,end)/(end-start+1);

		return mean;
	}
	
	public static double stdDev(double ... x){
		return stdDev(x,-1,-1);		
	}
	
	public static double stdDev(double[] data, int start, int end) {
		
		if(start==-1&&end==-1&&data!=null) {
			start=0;
			end=data.length-1;
		}
		
		double m = 0;
		
		if(data!=null&&data.length>1){
			m= mean(data,start,end);
			double sum = 0f;
			for (int i = start; i <= end; i++)
				sum += Math.pow(m - data[i], 2);
			// Divides by the count minus one, the sample standard deviation. Example: values {1,
			// 3} have mean 2, the squared deviations sum to 2, and the result is sqrt(2/1).
			m = Math.sqrt(sum / (end-start));
		}
		return m;
	}
	
	public static double windowedStdDev(double[] data, double[] mask, int start, int end, int winSize){
		
		ArrayList<Double> stdDevs= new ArrayList<>();
		
		if(start==-1&&end==-1&&data!=null) {
			start=0;
			end=data.length-1;
		}
		
		Variance var = new Variance(true);
		// Windows step by winSize - 1, so neighbouring windows share one element. A window is
		// skipped when i + winSize > end, so the last element is never the end of a window.
		for(int i=0;i<=end;i+=winSize-1) {
			if(i+winSize>end) continue;
			int count = 0;
			for(int j =  i ; j < winSize+i; j++){
				if(mask[j]>0)
					count++;
			}
			// Only windows whose mask is positive over every element contribute.
			if(count==winSize)
				stdDevs.add(Math.sqrt(var.evaluate(data, mask, i, winSize)));
		}
		
		// The pass limit is the list size minus one, so a list of one or zero values gets exactly
		// one pass.
		return sigmaClip(stdDevs,2,stdDevs.size()-1);
	}

	
	/**
	 * Sum up an array of double
	 */
	
	public static double sum(double ... args){
		return sum(args,-1,-1);
	}
	
	/**
	 * Sum up an array of double starting at start and ending at end
	 * 
	 * @param start starting index
	 * @param end ending index
	 * @param data array to sum
	 */
	public static double sum(double data[], int start, int end){
		if(start==-1&&end==-1&&data!=null) {
			start=0;
			end=data.length-1;
		}
		
		double sum = 0f;
		
		if(data!=null&&data.length>0) {
			for(int i=start;i<=end;i++)
				sum+=data[i];
		}
		
		return sum;
	}
	
	public static double sumRange(double[] data, IntegerRange r){
			return sum(data, r.getLower(), r.getUpper());
	}
	
	/**
	 * Standard dot product between vectors
	 * @return the dot product
	 */
	public static double dot(double[] v1, double[] v2) {
		assert (v2.length == v1.length);
		double s = 0;
		for (int i = 0; i < v1.length; i++)
			s += v1[i] * v2[i];
		return s;
	}
	
	public static DoubleRange range(double...values){
		return range(values,0,values.length-1);
	}
	
	/** @see #range(double[], int, int) */
	public static DoubleRange rangeBetween(double[] values, Integer startIdx, Integer endIdx){
		return range(values, startIdx, endIdx);
	}
	
	public static DoubleRange range(double[] values, int startIdx, int endIdx){
		
		Preconditions.checkNotNull(values);
		Preconditions.checkArgument(values.length>0);
			
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		
		for(int i= startIdx ; i <= endIdx ; i++){
			double v = values[i];
			Preconditions.checkArgument(!Double.isNaN(v));
			if(v<min)
				min=v;
			if(v>max)
				max=v;
		}
		
		return new DoubleRange(min,max);
	}
	
	public static DoubleRange rangeExcluding(double[] values, int startIdx, int endIdx, Collection<IntegerRange> exclusions){
		
		Preconditions.checkNotNull(values);
		Preconditions.checkArgument(values.length>0);
			
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		
		boolean[] excluded = new boolean[values.length];
		
		for(IntegerRange r : exclusions) {
			
			// Exclusions are clipped to [startIdx, endIdx]; the intersection is null when they do
			// not overlap.
			IntegerRange r1 = r.intersect(new IntegerRange(startIdx, endIdx));
			
			if(r1==null) continue;
			
			for(int i : (Iterable<Integer>) r1) {
				excluded[i] = true;
			}
		}
		
		
		for(int i= startIdx ; i <= endIdx ; i++){
			
			if(excluded[i])
				continue;
			
			double v = values[i];
			Preconditions.checkArgument(!Double.isNaN(v));
			if(v<min)
				min=v;
			if(v>max)
				max=v;
		}
		
		// If every index is excluded, the range is (+Infinity, -Infinity).
		return new DoubleRange(min,max);
	}
	 
	/**
	 * Utility method for rounding.
	 * 
	 * @param d
	 *            number to be rounded
	 * @param decimals
	 *            number of decimal places preserved in output
	 * @return rounded number
	 */
	public static double roundHalfUp(double d, int decimals) {

		if (decimals < 0)
			throw new IllegalArgumentException();

		if (Double.isInfinite(d) || Double.isNaN(d))
			return d;

		// Going through Double.toString rounds the shortest decimal form rather than the exact
		// binary value, so 2.675 at 2 decimals gives 2.68.
		return new BigDecimal(Double.toString(d)).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundUp(double d, int decimals) {

		if (Double.isInfinite(d) || Double.isNaN(d))
			return d;

		return roundToScale(new BigDecimal(Double.toString(d)), decimals, false).doubleValue();
	}

	public static double roundDown(double d, int decimals) {

		if (Double.isInfinite(d) || Double.isNaN(d))
			return d;

		return roundToScale(new BigDecimal(Double.toString(d)), decimals, true).doubleValue();
	}

	private static BigDecimal roundToScale(BigDecimal bigDecimal, int scale, boolean rd) {

		if (scale < 0 || bigDecimal == null)
			throw new IllegalArgumentException();

		// bd is the count of integer digits; it is 0 when the magnitude is below 1.
		BigInteger i = bigDecimal.toBigInteger();
		int bd = 0;
		if (!i.equals(new BigInteger("0")))
			bd = new BigDecimal(i).precision();

		int prec = bd + scale;

		BigDecimal out;
		// prec 0 only happens with no integer digits and scale 0; the result is then the floor or
		// ceiling to a whole number.
		if (0 == prec) {

			// 0 <= |bigDecimal| < 1

			int signum = bigDecimal.signum();
			if (0 == signum) {
				out = new BigDecimal("0");
			} else if (-1 == signum) {
				// -1 < bigDecimal < 0
				if (rd)
					out = new BigDecimal("-1");
				else
					out = new BigDecimal("0");
			} else if (1 == signum) {
				// 0 < bigDecimal < 1
				if (rd)
					out = new BigDecimal("0");
				else
					out = new BigDecimal("1");
			} else {
				throw new RuntimeException();
			}
		} else {

			// With no integer digits, the digit precision would count from the first nonzero
			// fraction digit. Adding 1 gives a fixed leading digit so prec counts decimals; the 1
			// is removed again below. Example: 0.123 at scale 2 becomes 1.123, rounds up to 1.13,
			// and gives 0.13.
			if (0 == bd) {
				if (bigDecimal.signum() < 0)
					bigDecimal = bigDecimal.subtract(BigDecimal.ONE);
				else
					bigDecimal = bigDecimal.add(BigDecimal.ONE);
				++prec;
			}

			if (rd)
				out = bigDecimal.round(new MathContext(prec, RoundingMode.FLOOR));
			else
				out = bigDecimal.round(new MathContext(prec, RoundingMode.CEILING));

			if (0 == bd) {
				if (out.signum() < 0)
					out = out.add(BigDecimal.ONE);
				else
					out = out.subtract(BigDecimal.ONE);
			}
		}

		return out;
	}

	/**
	 * Returns a biharmonic matrix of n size
	 * <p>
	 * 
	 * <pre>
	 * [[  1 -2    1 0 0 0 0]
	 * [-2     5 -4 1 0 0 0]
	 * [1    -4   6 -4  1 0 0]
	 * [0    1 -4 6 -4 1 0]
	 * [0    0 1 -4 6 -4 1]
	 * [0    0 0     1 -4   5 -2]
	 * [0    0 0         0   1  -2 1]]
	 * </pre>
	 */
	public static LowerSymmBandMatrix biharmonicMatrix(int n) {

		LowerSymmBandMatrix A = new LowerSymmBandMatrix(n, 2);

		A.set(0, 0, 1);
		A.set(1, 0, -2);
		A.set(1, 1, 5);

		// Needs n >= 4; for smaller n the fixed rows below index out of range.
		for (int i = 2; i < n - 2; i++) {

			A.set(i, i - 2, 1);
			A.set(i, i - 1, -4);
			A.set(i, i, 6);
		}

		A.set(n - 2, n - 4, 1);
		A.set(n - 2, n - 3, -4);
		A.set(n - 2, n - 2, 5);

		A.set(n - 1, n - 3, 1);
		A.set(n - 1, n - 2, -2);
		A.set(n - 1, n - 1, 1);

		return A;
	}
	
	/** 
	 * Repeatedly removes the values outside mean +/- numSigma standard deviations, for at most
	 * maxCount passes, and returns the mean computed before the last pass.
	 */
	public static double sigmaClip(ArrayList<Double> stdDevs,double numSigma,Integer maxCount){
		int size = stdDevs.size();
		int count=0;
		double mean = 0;
		boolean continueClip=true; // whether another clipping pass is needed
		while(continueClip){
			double[] vals = Doubles.toArray(stdDevs);
			double sDev =  ArrayMath.stdDev(vals);
			mean = ArrayMath.mean(vals);
			DoubleRange range = new DoubleRange(mean - numSigma * sDev , mean+numSigma*sDev);
			// Mutates the caller's list.
			stdDevs.removeIf(v -> !range.contains(v));
			int newSize = stdDevs.size();
			continueClip = newSize != size;
			size=newSize;
			// Stops when a pass removes nothing or after maxCount passes. The mean returned is the
			// one computed before the final removal.
			continueClip &= ++count< maxCount;
		}
		return mean;
	}
	
	public static double norm(double[] a) {

		return Math.sqrt(sumSquares(a));
	}

	public static double sumSquares(double[] a) {

		double total = 0;
		for (int i = 0; i < a.length; i++)
			total += a[i] * a[i];

		return total;
	}
	
	/**
	 * Returns the sum of the squares of the elements between start and end
	 * @param data array to sum 
	 * @param start starting index
	 * @param end ending index
	 */
	public static double squaredNorm(double[] data, int start, int end) {
		
		if(start==-1&&end==-1&&data!=null) {
			start=0;
			end=data.length-1;
		}
			
		
		
		double total = 0;
		
		if(data!=null&& data.length>0)
			for(int i=start;i<=end;i++)
				total+=data[i]*data[i];
		
		return total;
	}
	
	public static void fill(double[] vector, double val) {

		for (int i = 0; i < vector.length; i++)
			vector[i] = val;
	}
	
	/**
	 * Returns a normalized array with between start and end
	 * @param vec the original vector
	 * @param start start index
	 * @param end end index
	 */
	public static double[] normalized(double[] vec, int start, int end) {

		double[] toRet = new double[end-start+1];
		double magnitude = 0;
		for (int i = start; i <= end; i++) magnitude += vec[i] * vec[i];
		// A zero vector gives a magnitude of Infinity here, and 0 times Infinity is NaN in every
		// element.
		magnitude = 1.f / Math.sqrt(magnitude);
		int o=0;
		for (int i = start; i <= end; i++) toRet[o++] = vec[i] * magnitude;
		return toRet;
	}
	
	/**
	 * Utility method finds the index of the minimum value in the input array.
	 * If magnitude equals for multiple indices, first is returned.
	 * 
	 * @param data
	 *            array
	 * @return index of minimum value
	 */
	public static int indexOfMin(double[] data) {
		assert (data != null);

		int iMin = 0;
		double minVal = data[0];
		for (int i = 1; i < data.length; i++) {
			if (data[i] < minVal) {
				iMin = i;
				minVal = data[i];
			}
		}

		return iMin;
	}

	/**
	 * Utility method finds the index of the maximum value in the input array.
	 * If magnitude equals for multiple indices, first is returned.
	 * 
	 * @param data
	 *            array
	 * @return index of maximum value
	 */
	public static int indexOfMax(double[] data) {
		assert (data != null);

		int iMax = 0;
		double maxVal = data[0];
		for (int i = 1; i < data.length; i++) {
			if (data[i] > maxVal) {
				iMax = i;
				maxVal = data[i];
			}
		}

		return iMax;
	}
	
	/**
	 * Multiplies every element by the given factor
	 * 
	 * @param data
	 *            array to be scaled
	 * @param factor
	 *            scaling factor
	 */
	public static void scale(double[] data, double factor) {
		for (int i = 0; i < data.length; i++)
			data[i] *= factor;
	}

	/**
	 * Returns a reduced copy of the given vector based on the given mask
	 */
	public static double[] selectMasked(final double[] vector, final double[] mask) {

		double numSelectedDouble = 0;
		for (int i = 0; i < vector.length; i++)
			numSelectedDouble += mask[i];

		// The output size is the sum of the mask, but only entries exactly equal to 1 are copied,
		// so the mask should hold only 0s and 1s.
		double[] out = new double[(int)numSelectedDouble];

		for (int i = 0, o = 0; i < vector.length; i++) {
			if (mask[i] == 1) {
				out[o++] = vector[i];
			}
		}
		return out;
	}
	
	/**
	 * Bins the data at the given resolution: each output value is the sum of resolution input
	 * values. @see #blockSum(double[], int)
	 */
	public static double[] resample(double[] data, int resolution){
		return blockSum(data, resolution);
	}
	
	/**
	 * Sums blocks of size blockSize
	 */
	public static double[] blockSum(double[] data, int blockSize){
		int n = data.length;
		// The last block may be short. Example: n = 10 with blockSize 4 gives sums over sizes 4, 4
		// and 2.
		int blocks = (int) Math.ceil((double) n/blockSize);
		
		double[] out = new double[blocks];
		
		for(int i=0; i<blocks; i++){
			int idx = i*blockSize;
			int last = Math.min(idx+blockSize,n);
			double value=0;
			for(int j=idx; j<last; j++){
				value+=data[j];
			}
			out[i] = value;
		}
		
		return out;
	}
	
	public static void writeBinary(double[] data, Path path, boolean swapEndianness, boolean append) {

		try {
			writeDoubles(data, path.toString(), swapEndianness, append);
		}
		catch (Exception e) {
			// writeDoubles throws its IOExceptions without declaring them
			if (!(e instanceof IOException))
				throw e;
			Log.logObjectWithThrowable("could not write the binary vector", e);
		}
	}

	public static void writeBinary(double[] data, String pathSnapshot, boolean swapEndianness) {

		Path path = Paths.get(pathSnapshot);

		Preconditions.checkNotNull(pathSnapshot);
		Preconditions.checkNotNull(FileUtils.absolutePath(path));
		Preconditions.checkNotNull(data);
		Preconditions.checkArgument(data.length>0);

		try {
			writeDoubles(data, pathSnapshot, swapEndianness, false);
		}
		catch (Exception e) {
			// writeDoubles throws its IOExceptions without declaring them
			if (e instanceof FileNotFoundException)
				Log.logObjectWithThrowable("Could not write to ", e);
			else if (e instanceof UnsupportedEncodingException)
				Log.logObjectWithThrowable("Bad encoding", e);
			else
				throw e;
		}
	}

	@SneakyThrows
	public static void writeDoubles(double[] data, String pathSnapshot, boolean swapEndianness, boolean append) {

		Path path = Paths.get(pathSnapshot);

		Preconditions.checkNotNull(pathSnapshot);
		Preconditions.checkNotNull(FileUtils.absolutePath(path));
		Preconditions.checkNotNull(data);
		Preconditions.checkArgument(data.length>0);

		try {
			// If a write throws, the stream is not closed.
			FileOutputStream stream = new FileOutputStream(pathSnapshot, append);
			BufferedOutputStream bos = new BufferedOutputStream(stream);
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < data.length; i++) {
				double d = data[i];
				if (swapEndianness)
					EndianUtils.writeSwappedDouble(dos, d);
				else
					dos.writeDouble(d);
			}

			dos.close();
		}
		catch (FileNotFoundException e) {
			Log.logObjectWithThrowable("Could not write to ", e);
		}
		catch (UnsupportedEncodingException e) {
			Log.logObjectWithThrowable("Bad encoding", e);
		}
	}
	
	/**
	 * Writes the real parts of the values followed by their imaginary parts as a binary vector
	 * 
	 * @param data the values
	 * @param path the output file
	 */
	public static void writeIntervals(Complex[] data, Path path){
				
		assert(data != null );
		assert(data.length>0);
		
		double[] plotData = new double[data.length*2];
		
		// Layout: all real parts first, then all imaginary parts, not interleaved.
		for(int i = 0 ; i < data.length; i++){
			plotData[i]=data[i].getReal();
			plotData[i+data.length]=data[i].getImaginary();
		}	
		
		try {
			writeBinary(plotData, path.toString(),false);
		}
		catch (Exception e) {
			// writeDoubles throws its IOExceptions without declaring them
			if (!(e instanceof IOException))
				throw e;
			Log.logObjectWithThrowable("could not write the binary vector", e);
		}		
	}
	
}
