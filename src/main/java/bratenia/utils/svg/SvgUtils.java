package bratenia.utils.svg;

import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Helpers for building SVG documents from JavaFX shapes and for writing them as SVG, EPS or PDF.
 * The documents are Batik DOM documents; Batik renders them for the vector output formats.
 */
public final class SvgUtils {

    public static final String SVG_NAMESPACE = SVGDOMImplementation.SVG_NAMESPACE_URI;

    private SvgUtils() {
    }

    /**
     * Creates an empty document of the given size whose background is filled with the given
     * colour; a fully transparent colour leaves the background empty.
     */
    public static SVGDocument createDocument(double width, double height, Color background) {
        Preconditions.checkNotNull(background);
        // Built by Batik's SVG DOM implementation, so the cast to SVGDocument holds and Batik can
        // render the document.
        final SVGDocument doc = (SVGDocument) SVGDOMImplementation.getDOMImplementation()
                .createDocument(SVG_NAMESPACE, "svg", null);
        final Element root = doc.getDocumentElement();
        // Written as bare numbers without units, because documentSize reads them back with
        // Double.parseDouble.
        root.setAttribute("width", "" + width);
        root.setAttribute("height", "" + height);
        // A fully transparent colour adds no rectangle at all.
        if (background.getOpacity() > 0.0) {
            final Element rect = doc.createElementNS(SVG_NAMESPACE, "rect");
            rect.setAttribute("x", "0");
            rect.setAttribute("y", "0");
            rect.setAttribute("width", "" + width);
            rect.setAttribute("height", "" + height);
            // rgb() carries no alpha, so the opacity goes into a separate fill-opacity attribute.
            rect.setAttribute("fill", toRgb(background));
            // An opaque colour leaves fill-opacity unset.
            if (background.getOpacity() < 1.0) {
                rect.setAttribute("fill-opacity", "" + background.getOpacity());
            }
            root.appendChild(rect);
        }
        return doc;
    }

    /**
     * Converts a JavaFX shape into an SVG element of the document. Circles, ellipses, lines,
     * paths, polygons, polylines, rectangles and texts are supported.
     */
    public static Element toElement(SVGDocument doc, Shape shape) {
        Preconditions.checkNotNull(doc);
        // A shape of any other type, and a null shape as well, reaches the final branch and throws
        // IllegalArgumentException.
        final SvgShape<?> svgShape;
        if (shape instanceof Circle) {
            svgShape = new SvgCircle((Circle) shape);
        } else if (shape instanceof Ellipse) {
            svgShape = new SvgEllipse((Ellipse) shape);
        } else if (shape instanceof Line) {
            svgShape = new SvgLine((Line) shape);
        } else if (shape instanceof Path) {
            svgShape = new SvgPath((Path) shape);
        } else if (shape instanceof Polygon) {
            svgShape = new SvgPolygon((Polygon) shape);
        } else if (shape instanceof Polyline) {
            svgShape = new SvgPolyline((Polyline) shape);
        } else if (shape instanceof Rectangle) {
            svgShape = new SvgRectangle((Rectangle) shape);
        } else if (shape instanceof Text) {
            svgShape = new SvgText((Text) shape);
        } else {
            throw new IllegalArgumentException("No SVG form for " + shape);
        }
        return svgShape.toElement(doc);
    }

    /**
     * Converts a JavaFX text node into an SVG text element of the document.
     */
    public static Element toSvgElement(SVGDocument doc, Text text) {
        return toElement(doc, text);
    }

    /**
     * Writes the document as SVG text; returns false if writing failed.
     */
    public static boolean writeSvg(SVGDocument doc, Writer writer) {
        try {
            // The writer is flushed but not closed; the caller still owns it.
            DOMUtilities.writeDocument(doc, writer);
            writer.flush();
            return true;
        } catch (IOException e) {
            Log.logObjectWithThrowable("Unable to write SVG document:", e);
            return false;
        }
    }

    /**
     * Renders the document into an encapsulated PostScript file; returns false if rendering or
     * writing failed.
     */
    public static boolean writeEps(SVGDocument doc, OutputStream out) {
        try {
            // Static state: the document is built for one rendering and is not kept live for
            // updates.
            final BridgeContext context = new BridgeContext(new UserAgentAdapter());
            context.setDynamicState(BridgeContext.STATIC);
            final GraphicsNode node = new GVTBuilder().build(context, doc);
            final double[] size = documentSize(doc);
            final EPSDocumentGraphics2D graphics = new EPSDocumentGraphics2D(false);
            graphics.setGraphicContext(new GraphicContext());
            // The EPS page size is rounded up to whole units, so a width of 100.2 gives 101 and
            // nothing is cut off.
            graphics.setupDocument(out, (int) Math.ceil(size[0]), (int) Math.ceil(size[1]));
            node.paint(graphics);
            graphics.finish();
            context.dispose();
            return true;
        } catch (Exception e) {
            Log.logObjectWithThrowable("Unable to write EPS document:", e);
            return false;
        }
    }

    /**
     * Transcodes the document into a PDF file; returns false if transcoding failed.
     */
    public static boolean writePdf(SVGDocument doc, OutputStream out) {
        try {
            // The output stream is not closed here; the caller owns it.
            new PDFTranscoder().transcode(new TranscoderInput(doc), new TranscoderOutput(out));
            return true;
        } catch (Exception e) {
            Log.logObjectWithThrowable("Unable to write PDF document:", e);
            return false;
        }
    }

    /**
     * Width and height from the root element's plain numeric attributes.
     */
    private static double[] documentSize(SVGDocument doc) {
        final Element root = doc.getDocumentElement();
        // Throws NumberFormatException for values with units such as "100px"; writeEps turns that
        // into false.
        return new double[] {Double.parseDouble(root.getAttribute("width")), Double.parseDouble(root.getAttribute("height"))};
    }

    private static String toRgb(Color color) {
        // Each channel from 0..1 is scaled to 0..255 and rounded, so 0.5 gives 128. Alpha is
        // dropped here.
        return "rgb(" + (int) Math.round(color.getRed() * 255) + "," + (int) Math.round(color.getGreen() * 255) + ","
                + (int) Math.round(color.getBlue() * 255) + ")";
    }
}
