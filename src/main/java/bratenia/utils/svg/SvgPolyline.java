/*
 * Converts a JavaFX Polyline into an SVG polyline element, an open chain of points, then applies
 * the shared paint and style attributes.
 */
package bratenia.utils.svg;

import java.util.stream.Collectors;

import javafx.scene.shape.Polyline;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * An SVG polyline element.
 */
final class SvgPolyline extends SvgShape<Polyline> {

    public SvgPolyline(Polyline polyline) {
        super(polyline);
    }

    @Override
    protected Element toElement(SVGDocument doc) {
        Element elem = doc.createElementNS("http://www.w3.org/2000/svg", "polyline");
        // The flat x,y list is copied in order with space separators; an empty point list yields
        // an empty points attribute.
        elem.setAttribute("points", getShape().getPoints().stream().map(d -> d.toString()).collect(Collectors.joining(" ")));
        applyCommonAttributes(elem);
        return elem;
    }

}
