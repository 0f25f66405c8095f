package bratenia.ccma.f.scaleline;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.a.c.c.cursor.EditCommandBase;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;

/** Computes a new model given transformations of a line's geometry
 */
final class LineGeometry 
{
	/**
	 * Takes the position from a horizontal move and the amplitude from a vertical move of the same
	 * drag, applied together to the current model.
	 */
	public static ShimCorrection moveCombined(ScLineTool owner, Point2D start, Point2D end)
	{
		Preconditions.checkNotNull(owner);
		Preconditions.checkNotNull(start);
		Preconditions.checkNotNull(end);

		double newPos = moveHorizontal(owner, start, end).getPosition();
		double newAmplitude = moveVertical(owner, start, end).getAmplitude();
		return owner.getCurrentModel().setAmplitude(newAmplitude).setPosition(newPos);
	}

	/** Moves the line horizontally by the drag distance, clamped to the allowed positions.
	 *  
	 * @param start drag start point
	 * @param end drag stop point
	 * @return the moved model
	 */
	public static ShimCorrection moveHorizontal(ScLineTool owner, Point2D start, Point2D end)
	{
		Preconditions.checkNotNull(owner);
		Preconditions.checkNotNull(start);
		Preconditions.checkNotNull(end);
		
		ShimCorrection oldModel = owner.getCurrentModel();
		Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
		double currentX = oldModel.getPosition();
		double deltaX = EditCommandBase.deltaOf(start, end);
		// The new position is clamped into the range from pixelStep so the line and its sidebands
		// stay on the spectrum.
		double newX = pixelStep(spectrum, oldModel).clamp(currentX + deltaX).doubleValue();
		return oldModel.setPosition(newX);
	}

	/** Changes the amplitude by the vertical drag distance.
	 */
	public static ShimCorrection moveVertical(ScLineTool owner, Point2D start, Point2D end)
	{
		Preconditions.checkNotNull(owner);
		Preconditions.checkNotNull(start);
		Preconditions.checkNotNull(end);

		ShimCorrection oldModel = owner.getCurrentModel();
		Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
		double currentAmplitude = oldModel.getAmplitude();
		
		final double delta;
		// An amplitude at or just above the lower bound counts as small; the tiny margin absorbs
		// rounding in the unit conversion.
		boolean isSmall = spectrum.convert(UnitSystem.PTS, UnitSystem.SI, currentAmplitude) - 0.0000000001d 
			<= ProcessorDefaults.profileSetup.lowerBound().doubleValue();
		// A small amplitude is scaled against a model at the upper bound, so dragging can still
		// grow it instead of scaling a near-zero value.
		if (isSmall)
		{
			double newAmp = spectrum.getPointsPerSi() * ProcessorDefaults.profileSetup.upperBound().doubleValue();
			ShimCorrection altModel = oldModel.setAmplitude(newAmp);
			HandleShapes oldShapes = new HandleShapes(owner.getApp().getProcessorView(), altModel);
			delta = newAmp * EditCommandBase.scaledDeltaIn(oldShapes, start, end);
		}
		else
		{
			HandleShapes oldShapes = new HandleShapes(owner.getApp().getProcessorView(), oldModel);
			delta = currentAmplitude * EditCommandBase.deltaIn(oldShapes, start, end);
		}
		
		double ptsPerSi = owner.getApp().getOverlayLinesTab().getSpectrum().getPointsPerSi();
		double minimum = ProcessorDefaults.profileSetup.lowerBound().doubleValue() * ptsPerSi;
		double maximum = ProcessorDefaults.profileSetup.upperBound().doubleValue() * ptsPerSi;
		// The result is clamped to the profile bounds scaled from standardized intensity to points.
		double newAmplitude = new DoubleRange(minimum, maximum).clamp(delta).doubleValue();
		return oldModel.setAmplitude(newAmplitude);
	}
	
	/** Changes the peak width by the drag distance.
	 * 
	 * @param start drag start point
	 * @param end drag stop point
	 * @param isReducible passed on to the drag delta computation
	 * @return an <code>ShimCorrection</code> instance with appropriate changes 
	 */
	public static ShimCorrection moveByPixels(ScLineTool owner, Point2D start, Point2D end, boolean isReducible)
	{
		Preconditions.checkNotNull(owner);
		Preconditions.checkNotNull(start);
		Preconditions.checkNotNull(end);
		
		ShimCorrection shim = owner.getCurrentModel();
		Spectrum2 spec = owner.getApp().getOverlayLinesTab().getSpectrum();
		// The width change is clamped in Hz by Ranges.ALIAS_T, then converted back to points.
		double currentValue = shim.getPeakWidth() + EditCommandBase.deltaOf(start, end, isReducible);
		double minimum = Ranges.ALIAS_T.clamp(spec.convertWidth(Unit.PTS, Unit.HZ, currentValue));
		return shim.setPeakWidth(spec.convertWidth(Unit.HZ, Unit.PTS, minimum));
	}

	/** Changes the range of the model by the drag distance; the distance is negated if isReducible is set.
	 */
	public static ShimCorrection moveByDragDelta(ScLineTool owner, Point2D start, Point2D end, boolean isReducible)
	{
		Preconditions.checkNotNull(owner);
		Preconditions.checkNotNull(start);
		Preconditions.checkNotNull(end);
		
		ShimCorrection oldModel = owner.getCurrentModel();
		Spectrum2 spectrum = owner.getApp().getOverlayLinesTab().getSpectrum();
		double currentSbHalfLength = oldModel.getRange();
		// With isReducible the drag distance is negated, so the same motion shrinks the range from
		// the opposite handle.
		double deltaSbHalfLength = (isReducible ? -1 : 1) * EditCommandBase.deltaOf(start, end);
		return oldModel.setRange(axisBounds(spectrum, oldModel).clamp(currentSbHalfLength + deltaSbHalfLength));
	}

	/** Returns the permissible range in data points for the position of the given model.
	 */
	private static DoubleRange pixelStep(Spectrum2 spectrum, ShimCorrection model)
	{
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(model);
		
		// The preferred window is the default ppm range expressed in points.
		DoubleRange suggested = new DoubleRange(
			spectrum.convert(Unit.PPM, Unit.PTS, ProcessorDefaults.ppmRange.lowerBound().doubleValue()),
			spectrum.convert(Unit.PPM, Unit.PTS, ProcessorDefaults.ppmRange.upperBound().doubleValue()));
		double bandRange = model.getRange();
		int pointCount = spectrum.pointCount(); 
		assert pointCount > 8;
		// Keeps position at least range+2 from the start and range+3 from the end of the data, so
		// sidebands stay in bounds.
		DoubleRange limited = new DoubleRange(bandRange + 2, pointCount - 3 - bandRange);
		DoubleRange objective = suggested.intersection(limited);
		// If the two windows do not overlap, the ppm window alone is used.
		if (objective == null)
		{
			objective = suggested;
		}
		return objective;
	}
	
	/** Returns the permissible range for the range of the given model.
	 */
	private static DoubleRange axisBounds(Spectrum2 spectrum, ShimCorrection model)
	{
		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(model);
		
		// The range is kept above the sideband offset by one point.
		double min = model.getOffset() + 1;
		int pointCount = spectrum.pointCount(); 
		assert model.getPosition() >= 2 || model.getPosition() < pointCount - 2;
		// The upper limit keeps the range at least two points inside either end of the spectrum
		// around the position.
		double max = Math.min(model.getPosition() - 2, pointCount - 3 - model.getPosition());
		return new DoubleRange(min, max);
	}
}
