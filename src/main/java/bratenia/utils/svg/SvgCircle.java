/*
 * Converts a JavaFX Circle into an SVG circle element, copying its centre and radius and then the
 * shared paint, stroke and style attributes from the base class.
 */
package bratenia.utils.svg;

import javafx.scene.shape.Circle;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * An SVG circle element.
 */
final class SvgCircle extends SvgShape<Circle> {

    protected SvgCircle(Circle circle) {
        super(circle);
    }

    @Override
    protected Element toElement(SVGDocument doc) {
        // Each number is written in Double's string form, so a radius of 5 becomes "5.0"; the
        // common attributes are applied after the geometry.
        Element elem = doc.createElementNS("http://www.w3.org/2000/svg", "circle");
        Circle circle = getShape();
        elem.setAttribute("cx", circle.getCenterX() + "");
        elem.setAttribute("cy", circle.getCenterY() + "");
        elem.setAttribute("r", circle.getRadius() + "");
        applyCommonAttributes(elem);
        return elem;
    }

}
