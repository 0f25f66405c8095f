/*
 * Converts a JavaFX Rectangle into an SVG rect element with its position, size and rounded-corner
 * radii, followed by the shared attributes.
 */
package bratenia.utils.svg;

import javafx.scene.shape.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * An SVG rectangle element.
 */
final class SvgRectangle extends SvgShape<Rectangle> {

    public SvgRectangle(Rectangle rect) {
        super(rect);
    }

    @Override
    protected Element toElement(SVGDocument doc) {
        Element elem = doc.createElementNS("http://www.w3.org/2000/svg", "rect");
        Rectangle rect = getShape();
        elem.setAttribute("x", rect.getX() + "");
        elem.setAttribute("y", rect.getY() + "");
        // JavaFX arc width and height are the full diameters of the corner arcs, while SVG rx and
        // ry are radii, so an arc width of 8 becomes rx "4.0".
        elem.setAttribute("rx", (rect.getArcWidth() / 2) + "");
        elem.setAttribute("ry", (rect.getArcHeight() / 2) + "");
        elem.setAttribute("width", rect.getWidth() + "");
        elem.setAttribute("height", rect.getHeight() + "");
        applyCommonAttributes(elem);
        return elem;
    }
}
