/*
 * Converts a JavaFX Polygon into an SVG polygon element whose points attribute lists the shape's
 * coordinates, then adds the shared attributes.
 */
package bratenia.utils.svg;

import java.util.stream.Collectors;

import javafx.scene.shape.Polygon;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * An SVG polygon element.
 */
final class SvgPolygon extends SvgShape<Polygon> {

    public SvgPolygon(Polygon polygon) {
        super(polygon);
    }

    @Override
    protected Element toElement(SVGDocument doc) {
        Element elem = doc.createElementNS("http://www.w3.org/2000/svg", "polygon");
        // JavaFX stores points as a flat list of alternating x and y values, which SVG accepts
        // directly, so [0, 0, 10, 0] becomes "0.0 0.0 10.0 0.0".
        elem.setAttribute("points", getShape().getPoints().stream().map(d -> d.toString()).collect(Collectors.joining(" ")));
        applyCommonAttributes(elem);
        return elem;
    }

}
