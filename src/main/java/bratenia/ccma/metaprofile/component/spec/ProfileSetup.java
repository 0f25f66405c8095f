/*
 * Converts a spectrum to and from its XML entry. convert() parses with the nested Rules into a
 * fresh SpectrumBuilder and asks it for the spectrum. writeXml() emits the scalar properties, the
 * reference CSI and calibration peak, one element per effect and the Base64 FID, in a fixed order.
 * Every element name written here has a matching pattern in Rules that calls a builder or spec
 * setter. A name changed on one side only is silently skipped on reading.
 */
package bratenia.ccma.metaprofile.component.spec;

import bratenia.ccma.a.e.h.effect.BaselineCorrection;
import bratenia.ccma.a.e.h.effect.CorrectionFilter;
import bratenia.ccma.a.e.h.effect.LineBroadening;
import bratenia.ccma.a.e.h.effect.Phasing;
import bratenia.ccma.a.e.h.effect.RegionDeletion;
import bratenia.ccma.a.e.h.effect.ReverseSpectrum;
import bratenia.ccma.a.e.h.effect.ShimCorrection;
import bratenia.ccma.analysis.peaks.BaselineCorrector;
import bratenia.ccma.experiment.RefCsi;
import bratenia.ccma.model.config.CalibrationPeak;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.math.FidUtils;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javafx.geometry.Point2D;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads and writes the spectrum entry (spectrum.xml) of a CNX file: the acquisition properties,
 * the reference CSI and its calibration peak, the effect history and the FID. Reading fills a
 * {@link SpectrumBuilder}, which gives the spectrum, or null when a property is missing or bad.
 */
public final class ProfileSetup extends XmlParsingAgent<Spectrum>
{
    /**
     * Written as the xmlns of the root element and returned by Rules.getNamespaceURI, so the rules
     * match only elements in this namespace.
     */
    private static final String NAMESPACE = "bratenia:oddjob:spectrum:1";

    @Override
    public Spectrum convert(final Object source)
    {
        // A new builder for each call means convert() keeps no state between parses.
        final SpectrumBuilder builder = new SpectrumBuilder();
        return parse(source, builder, new Rules()) ? builder.toSpectrum() : null;
    }

    @Override
    public void writeXml(final XmlWriter out, final Spectrum spectrum)
    {
        // Both arguments are checked before any element is started, so a null argument leaves the
        // writer untouched.
        if (out == null || spectrum == null)
        {
            throw new IllegalArgumentException("recieved null params!");
        }

        out.startElement("spectrum", ImmutableMap.of("xmlns", NAMESPACE));
        // Scalars are written as element text using their toString forms; dates are written as
        // long numbers, and pH as its value only. Each element is read back by the matching
        // pattern in Rules.addRuleInstances.
        out.writeElement("comment", null, spectrum.getComment());
        out.writeElement("freqDomainSize", null, Integer.toString(spectrum.getFreqDomainSize()));
        out.writeElement("spectralWidthHz", null, Double.toString(spectrum.getSpectralWidth()));
        out.writeElement("magnetFreqMHz", null, Double.toString(spectrum.getMagnetFreq()));
        out.writeElement("pulseSequence", null, spectrum.getPulseSequence());
        out.writeElement("numberOfTransients", null, Integer.toString(spectrum.getNumTransients()));
        out.writeElement("tempKelvin", null, Double.toString(spectrum.getTemperature()));
        out.writeElement("firstDelayS", null, Double.toString(spectrum.getFirstDelay()));
        out.writeElement("acquisitionDate", null, Long.toString(spectrum.getAcquisitionDate()));
        out.writeElement("conversionDate", null, Long.toString(spectrum.getConversionDate()));
        out.writeElement("ph", null, Double.toString(spectrum.getPh().getValue()));
        out.writeElement("phUncertainty", null, Double.toString(spectrum.getPhUncertainty()));

        // The csi block comes first, followed by the calibration peak's position, height and width
        // in points, its concentration value, and isActive() under the name csiPreserveArea.
        final CalibrationPeak calibration = spectrum.getCalibPeak();
        writeCsi(out, calibration.getRefCsi());
        out.writeElement("csiLocationPts", null, Double.toString(calibration.getPositionPts()));
        out.writeElement("csiHeightPts", null, Double.toString(calibration.getHeightPts()));
        out.writeElement("csiWidthPts", null, Double.toString(calibration.getWidthPts()));
        out.writeElement("csiConcMM", null, Double.toString(calibration.getConcentration().getValue()));
        out.writeElement("csiPreserveArea", null, Boolean.toString(calibration.isActive()));

        out.startElement("effects");
        // Effects are written in history order. On reading, each one reaches addEffect in document
        // order, so the history order is kept.
        for (CorrectionFilter effect : spectrum.getEffectHistory())
        {
            writeEffect(out, effect);
        }
        out.endElement("effects");

        // The FID is encoded into memory first, so a failed encoding stops the write before the
        // fid element is started.
        final ByteArrayOutputStream fid = new ByteArrayOutputStream();
        if (!FidUtils.writeFid(fid, spectrum.getReadOnlyFid().getPoints()))
        {
            throw new IllegalStateException("cannot encode the FID");
        }
        // The MIME encoder breaks the Base64 text into lines of at most 76 characters; the bytes
        // are ASCII, so decoding them as US-ASCII keeps them unchanged.
        out.writeElement("fid", null, new String(Base64.getMimeEncoder().encode(fid.toByteArray()), StandardCharsets.US_ASCII));

        out.endElement("spectrum");
    }

    /**
     * Writes the name, the concentration value and three expressions as their expression strings;
     * the imaginary flag becomes an empty element written only when it is set.
     */
    private static void writeCsi(final XmlWriter out, final RefCsi csi)
    {
        out.startElement("csi");
        out.writeElement("name", null, csi.getName());
        out.writeElement("definingConcentrationMM", null, Double.toString(csi.getConcentration().getValue()));
        out.writeElement("mainPeakPPMLocation", null, csi.getFrequency().getExpressionString());
        out.writeElement("mainPeakHeightSi", null, csi.getIntensity().getExpressionString());
        out.writeElement("mainPeakWidthSw", null, csi.getWidth().getExpressionString());
        if (csi.isImaginary())
        {
            // An empty marker element is used here; on reading, its presence alone triggers the
            // no-argument setImaginary call.
            out.writeElement("imaginary", null, null);
        }
        out.endElement("csi");
    }

    /**
     * Writes one effect in the form its spec reads back; an effect with no spec cannot be stored.
     */
    private static void writeEffect(final XmlWriter out, final CorrectionFilter effect)
    {
        // Each of the six branches writes the element that Rules maps to a spec class: phase to
        // PhaseSpec, broadening to BroadeningSpec, baseline to BaselineSpec, regionDeletion to
        // RegionDeletionSpec, solventCorrection to SolventCorrectionSpec and reverse to NullSpec.
        if (effect instanceof Phasing)
        {
            final Phasing phasing = (Phasing) effect;
            out.startElement("phase");
            out.writeElement("zeroPhaseRad", null, Double.toString(phasing.getZeroOrder()));
            out.writeElement("firstPhaseRad", null, Double.toString(phasing.getFirstOrder()));
            out.endElement("phase");
        }
        else if (effect instanceof LineBroadening)
        {
            out.startElement("broadening");
            out.writeElement("broadeningConstantHz", null, Double.toString(((LineBroadening) effect).getBroadening()));
            out.endElement("broadening");
        }
        else if (effect instanceof BaselineCorrection)
        {
            final BaselineCorrection baseline = (BaselineCorrection) effect;
            // The interpolation type and the encoded settings go into attributes of the baseline
            // element; they come back through setBCHints(type, hints).
            final Map<String, String> hints = ImmutableMap.of(
                "type", baseline.getInterpolation().getType().getValue(),
                "hints", BaselineCorrector.encodeSettings(baseline.getInterpolation().getSettings()));
            out.startElement("baseline", hints);
            // Knots are written in index order from 0 to pointCount() - 1, each with x and y
            // attributes. Reading calls addKnot once per knot in the same order.
            for (int i = 0; i < baseline.pointCount(); i++)
            {
                final Point2D knot = baseline.getPoint(i);
                out.writeElement("knot", ImmutableMap.of("x", Double.toString(knot.getX()), "y", Double.toString(knot.getY())), null);
            }
            out.endElement("baseline");
        }
        else if (effect instanceof RegionDeletion)
        {
            final RegionDeletion deletion = (RegionDeletion) effect;
            // The region is written as an empty element whose attributes hold the range bounds in
            // their toString form; reading passes both to setRangePts.
            out.writeElement("regionDeletion", ImmutableMap.of(
                "startPts", deletion.getRegion().lowerValue().toString(),
                "endPts", deletion.getRegion().upperValue().toString()), null);
        }
        else if (effect instanceof ShimCorrection)
        {
            final ShimCorrection shim = (ShimCorrection) effect;
            out.startElement("solventCorrection");
            out.writeElement("centerPts", null, Double.toString(shim.getPosition()));
            out.writeElement("regionOffsetPts", null, Double.toString(shim.getRange()));
            out.writeElement("heightPts", null, Double.toString(shim.getAmplitude()));
            out.writeElement("widthPts", null, Double.toString(shim.getPeakWidth()));
            out.writeElement("useSatellites", null, Boolean.toString(shim.hasSidebands()));
            out.writeElement("satelliteOffsetPts", null, Double.toString(shim.getOffset()));
            out.writeElement("satelliteHeightRatio", null, Double.toString(shim.getSidebandRatio()));
            // The correction's mode is stored under the element name version and read back through
            // setVersion.
            out.writeElement("version", null, Integer.toString(shim.getMode()));
            out.endElement("solventCorrection");
        }
        else if (effect instanceof ReverseSpectrum)
        {
            // Reversal carries no data, so an empty element is enough; Rules turns it into a
            // NullSpec.
            out.writeElement("reverse", null, null);
        }
        else
        {
            // Any other effect type throws here. Elements already written for this spectrum, up to
            // the open effects element, stay in the writer.
            throw new IllegalStateException("no stored form for " + effect.getClass().getName());
        }
    }

    /**
     * Rules that fill the builder at the root of the parse from the elements writeXml writes.
     */
    private static final class Rules extends RuleSetBase
    {
        @Override
        public String getNamespaceURI()
        {
            // This namespace is applied to every rule added below.
            return NAMESPACE;
        }

        @Override
        public void addRuleInstances(final Digester d)
        {
            // Patterns start at the spectrum root element. A call with zero parameters passes the
            // element's body text to the setter of the builder at the root of the parse.
            d.addCallMethod("spectrum/comment", "setComment", 0);
            d.addCallMethod("spectrum/freqDomainSize", "setFreqDomainSize", 0);
            d.addCallMethod("spectrum/spectralWidthHz", "setSpectralWidthHz", 0);
            d.addCallMethod("spectrum/magnetFreqMHz", "setMagnetFreqMHz", 0);
            d.addCallMethod("spectrum/pulseSequence", "setPulseSequence", 0);
            d.addCallMethod("spectrum/numberOfTransients", "setNumberOfTransients", 0);
            d.addCallMethod("spectrum/tempKelvin", "setTempKelvin", 0);
            d.addCallMethod("spectrum/firstDelayS", "setFirstDelayS", 0);
            d.addCallMethod("spectrum/acquisitionDate", "setAcquisitionDate", 0);
            d.addCallMethod("spectrum/conversionDate", "setConversionDate", 0);
            d.addCallMethod("spectrum/ph", "setPh", 0);
            d.addCallMethod("spectrum/phUncertainty", "setPhUncertainty", 0);

            // A RefCsiSpec is pushed when csi starts, so the nested name and value calls go to it.
            // At the end of the element, addSetNext hands it to the builder's setCSI.
            d.addObjectCreate("spectrum/csi", RefCsiSpec.class);
            d.addSetNext("spectrum/csi", "setCSI");
            d.addCallMethod("spectrum/csi/name", "setName", 0);
            d.addCallMethod("spectrum/csi/definingConcentrationMM", "setDefiningConcentrationMM", 0);
            d.addCallMethod("spectrum/csi/mainPeakPPMLocation", "setMainPeakPPMLocation", 0);
            d.addCallMethod("spectrum/csi/mainPeakHeightSi", "setMainPeakHeightSi", 0);
            d.addCallMethod("spectrum/csi/mainPeakWidthSw", "setMainPeakWidthSw", 0);
            d.addCallMethod("spectrum/csi/imaginary", "setImaginary");

            // These elements are siblings of csi, not children of it, so they reach the builder
            // directly.
            d.addCallMethod("spectrum/csiLocationPts", "setCSILocationPts", 0);
            d.addCallMethod("spectrum/csiHeightPts", "setCSIHeightPts", 0);
            d.addCallMethod("spectrum/csiWidthPts", "setCSIWidthPts", 0);
            d.addCallMethod("spectrum/csiConcMM", "setCSIConcMM", 0);
            d.addCallMethod("spectrum/csiPreserveArea", "setCSIPreserveArea", 0);

            // Each effect element follows the same pattern: a spec is pushed at its start, its
            // child elements fill it, and addEffect passes it to the builder at its end.
            d.addObjectCreate("spectrum/effects/phase", PhaseSpec.class);
            d.addSetNext("spectrum/effects/phase", "addEffect");
            d.addCallMethod("spectrum/effects/phase/zeroPhaseRad", "setZeroPhaseRad", 0);
            d.addCallMethod("spectrum/effects/phase/firstPhaseRad", "setFirstPhaseRad", 0);

            d.addObjectCreate("spectrum/effects/broadening", BroadeningSpec.class);
            d.addSetNext("spectrum/effects/broadening", "addEffect");
            d.addCallMethod("spectrum/effects/broadening/broadeningConstantHz", "setBroadeningConstantHz", 0);

            d.addObjectCreate("spectrum/effects/baseline", BaselineSpec.class);
            d.addSetNext("spectrum/effects/baseline", "addEffect");
            // Digester runs end rules in the reverse order of registration. So setBCHints, with
            // the type and hints attributes, runs before addEffect hands the finished spec to the
            // builder.
            d.addCallMethod("spectrum/effects/baseline", "setBCHints", 2);
            d.addCallParam("spectrum/effects/baseline", 0, "type");
            d.addCallParam("spectrum/effects/baseline", 1, "hints");
            // Each knot element calls addKnot with its x and y attributes while the BaselineSpec
            // is on top of the stack.
            d.addCallMethod("spectrum/effects/baseline/knot", "addKnot", 2);
            d.addCallParam("spectrum/effects/baseline/knot", 0, "x");
            d.addCallParam("spectrum/effects/baseline/knot", 1, "y");

            d.addObjectCreate("spectrum/effects/regionDeletion", RegionDeletionSpec.class);
            d.addSetNext("spectrum/effects/regionDeletion", "addEffect");
            // The startPts and endPts attributes reach setRangePts before addEffect runs, for the
            // same end-order reason as the baseline hints.
            d.addCallMethod("spectrum/effects/regionDeletion", "setRangePts", 2);
            d.addCallParam("spectrum/effects/regionDeletion", 0, "startPts");
            d.addCallParam("spectrum/effects/regionDeletion", 1, "endPts");

            d.addObjectCreate("spectrum/effects/solventCorrection", SolventCorrectionSpec.class);
            d.addSetNext("spectrum/effects/solventCorrection", "addEffect");
            d.addCallMethod("spectrum/effects/solventCorrection/centerPts", "setCenterPts", 0);
            d.addCallMethod("spectrum/effects/solventCorrection/regionOffsetPts", "setRegionOffsetPts", 0);
            d.addCallMethod("spectrum/effects/solventCorrection/heightPts", "setHeightPts", 0);
            d.addCallMethod("spectrum/effects/solventCorrection/widthPts", "setWidthPts", 0);
            d.addCallMethod("spectrum/effects/solventCorrection/useSatellites", "setUseSatellites", 0);
            d.addCallMethod("spectrum/effects/solventCorrection/satelliteOffsetPts", "setSatelliteOffsetPts", 0);
            d.addCallMethod("spectrum/effects/solventCorrection/satelliteHeightRatio", "setSatelliteHeightRatio", 0);
            d.addCallMethod("spectrum/effects/solventCorrection/version", "setVersion", 0);

            // The empty reverse element is still turned into a spec, so the reversal keeps its
            // place in the effect list.
            d.addObjectCreate("spectrum/effects/reverse", NullSpec.class);
            d.addSetNext("spectrum/effects/reverse", "addEffect");

            // The Base64 body text of the fid element is passed to setReadOnlyFID as it stands.
            d.addCallMethod("spectrum/fid", "setReadOnlyFID", 0);
        }
    }
}
