/*
 * Converts a JavaFX Path into an SVG path element. toElement streams the path's segments through
 * toCommand, which maps each JavaFX segment type to the matching SVG command letter, uppercase
 * when the segment is absolute and lowercase when it is relative. The commands are joined with
 * spaces into the d attribute. The JavaFX fill rule is mapped to the SVG fill-rule keyword, and
 * the base class then adds the paint, stroke and style attributes.
 */
package bratenia.utils.svg;

import com.google.common.base.Preconditions;

import java.util.stream.Collectors;

import javafx.scene.shape.ArcTo;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.VLineTo;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * A SVG path element.
 */
final class SvgPath extends SvgShape<javafx.scene.shape.Path> {

    SvgPath(javafx.scene.shape.Path path) {
        super(path);
    }

    @Override
    protected Element toElement(SVGDocument doc) {
        Element elem = doc.createElementNS("http://www.w3.org/2000/svg", "path");
        Path path = getShape();
        // An absolute MoveTo(10,20) followed by a LineTo(30,20) and a ClosePath yields "M 10.0
        // 20.0 L 30.0 20.0 z"; a path with no segments gives an empty d.
        elem.setAttribute("d", path.getElements().stream().map(this::toCommand).collect(Collectors.joining(" ")));
        String fillRule = null;
        switch (path.getFillRule()) {
        case NON_ZERO:
            fillRule = "nonzero";
            break;
        case EVEN_ODD:
            fillRule = "evenodd";
            break;
        }
        elem.setAttribute("fill-rule", fillRule);
        applyCommonAttributes(elem);
        return elem;
    }

    /**
     * Returns one SVG command string per segment. A null segment fails Guava's null check, and any
     * segment type not listed throws UnsupportedOperationException, which aborts the whole
     * toElement call.
     */
    private String toCommand(PathElement pe) {
        Preconditions.checkNotNull(pe);
        String command = null;
        if (pe instanceof MoveTo) {
            MoveTo mt = (MoveTo) pe;
            mt.isAbsolute();
            command = (mt.isAbsolute() ? "M " : "m ") + mt.getX() + " " + mt.getY();
        } else if (pe instanceof LineTo) {
            LineTo lt = (LineTo) pe;
            command = (lt.isAbsolute() ? "L " : "l ") + lt.getX() + " " + lt.getY();
        } else if (pe instanceof ArcTo) {
            // ArcTo keeps SVG's argument order, and its two boolean flags are written as 1 or 0
            // because SVG expects numeric flags.
            ArcTo at = (ArcTo) pe;
            // A rx ry x-axis-rotation large-arc-flag sweep-flag x y
            command = (at.isAbsolute() ? "A " : "a ") + at.getRadiusX() + " " + at.getRadiusY() + " " + at.getXAxisRotation() + " "
                    + (at.isLargeArcFlag() ? "1" : "0") + " " + (at.isSweepFlag() ? "1" : "0") + " " + at.getX() + " " + at.getY();
        } else if (pe instanceof CubicCurveTo) {
            CubicCurveTo ct = (CubicCurveTo) pe;
            command = (ct.isAbsolute() ? "C " : "c ") + ct.getControlX1() + " " + ct.getControlY1() + " " + ct.getControlX2() + " "
                    + ct.getControlY2() + " " + ct.getX() + " " + ct.getY();
        } else if (pe instanceof QuadCurveTo) {
            QuadCurveTo qt = (QuadCurveTo) pe;
            command = (qt.isAbsolute() ? "Q " : "q ") + qt.getControlX() + " " + qt.getControlY() + " " + qt.getX() + " " + qt.getY();
        } else if (pe instanceof HLineTo) {
            HLineTo ht = (HLineTo) pe;
            command = (ht.isAbsolute() ? "H " : "h ") + ht.getX();
        } else if (pe instanceof VLineTo) {
            VLineTo vt = (VLineTo) pe;
            command = (vt.isAbsolute() ? "V " : "v ") + vt.getY();
        } else if (pe instanceof ClosePath) {
            // ClosePath has no coordinates, and SVG's z and Z behave the same, so the lowercase
            // form is used whatever the absolute setting.
            command = "z";
        } else {
            throw new UnsupportedOperationException();
        }
        return command;
    }

}
