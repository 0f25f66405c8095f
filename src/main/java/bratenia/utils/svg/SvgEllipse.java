/*
 * Converts a JavaFX Ellipse into an SVG ellipse element, mapping its centre and two radii
 * one-to-one and then adding the shared paint and style attributes.
 */
package bratenia.utils.svg;

import javafx.scene.shape.Ellipse;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * An SVG ellipse element.
 */
final class SvgEllipse extends SvgShape<Ellipse> {

    protected SvgEllipse(Ellipse ellipse) {
        super(ellipse);
    }

    @Override
    protected Element toElement(SVGDocument doc) {
        // JavaFX and SVG both describe the ellipse by its half-axes, so radiusX and radiusY pass
        // through unchanged, e.g. radiusX 20 gives rx "20.0".
        Element elem = doc.createElementNS("http://www.w3.org/2000/svg", "ellipse");
        Ellipse ellipse = getShape();
        elem.setAttribute("cx", ellipse.getCenterX() + "");
        elem.setAttribute("cy", ellipse.getCenterY() + "");
        elem.setAttribute("rx", ellipse.getRadiusX() + "");
        elem.setAttribute("ry", ellipse.getRadiusY() + "");
        applyCommonAttributes(elem);
        return elem;
    }

}
