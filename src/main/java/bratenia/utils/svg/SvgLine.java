/*
 * Converts a JavaFX Line into an SVG line element whose start and end points become x1/y1 and
 * x2/y2, followed by the shared attributes.
 */
package bratenia.utils.svg;

import javafx.scene.shape.Line;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * An SVG line element.
 */
final class SvgLine extends SvgShape<Line> {

    SvgLine(Line line) {
        super(line);
    }

    @Override
    protected Element toElement(SVGDocument doc) {
        // Attribute order on a DOM element carries no meaning, so setting x2 before y1 does not
        // change what the element describes.
        Element elem = doc.createElementNS("http://www.w3.org/2000/svg", "line");
        Line line = getShape();
        elem.setAttribute("x1", line.getStartX() + "");
        elem.setAttribute("x2", line.getEndX() + "");
        elem.setAttribute("y1", line.getStartY() + "");
        elem.setAttribute("y2", line.getEndY() + "");
        applyCommonAttributes(elem);
        return elem;
    }

}
