/*
 * Holds a JavaFX shape and turns its visual properties into SVG attributes on an element that a
 * subclass creates in toElement. Subclasses write the geometry and then call
 * applyCommonAttributes. That method writes fill and stroke through applyPaint, then the stroke
 * settings, opacity, visibility and layout translation, and a style attribute that extractStyle
 * builds from the shape's CSS style string. The shape is fixed at construction but read each time
 * an element is built, so the output reflects the shape's state at that moment.
 */
package bratenia.utils.svg;

import bratenia.utils.ColorUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * Base class for turning a JavaFX shape into an SVG element.
 */
abstract class SvgShape<S extends Shape> {

    // style properties that are copied over to the SVG style attribute
    private static final Collection<String> STYLE_PROPERTIES = ImmutableSet.of("font-weight", "font-style", "font-size", "font", "font-family", "fill",
            "stroke", "stroke-width", "visibility");

    private final S shape;

    /**
     * A null shape is rejected here with a NullPointerException, so later code can read the shape
     * without checks.
     */
    protected SvgShape(S shape) {
        Preconditions.checkNotNull(shape);
        this.shape = shape;
    }

    protected final S getShape() {
        return shape;
    }

    /**
     * Attributes are left out where the JavaFX value matches the SVG default: stroke-linecap is
     * omitted for BUTT and stroke-linejoin for MITER. stroke-width and opacity are always written.
     */
    protected final void applyCommonAttributes(Element elem) {
        applyPaint(elem, "fill", shape.getFill());
        applyPaint(elem, "stroke", shape.getStroke());

        elem.setAttribute("stroke-width", shape.getStrokeWidth() + "");

        elem.setAttribute("opacity", shape.getOpacity() + "");

        // Only recognised style properties survive; if none remain, no style attribute is written
        // at all.
        String style = extractStyle();
        if (!style.isEmpty()) {
            elem.setAttribute("style", style);
        }
        if (!shape.isVisible()) {
            elem.setAttribute("visibility", "hidden");
        }
        // Layout offsets are written as a translate transform. Locale.ROOT keeps the decimal point
        // a dot, so layoutX 1.5 gives "translate(1.500000 0.000000)" even under a locale that uses
        // commas.
        if ((shape.getLayoutX() != 0d) || (shape.getLayoutY() != 0d)) {
            elem.setAttribute("transform", String.format(Locale.ROOT, "translate(%f %f)", shape.getLayoutX(), shape.getLayoutY()));
        }
        if (!shape.getStrokeDashArray().isEmpty()) {
            elem.setAttribute("stroke-dasharray", shape.getStrokeDashArray().stream().map(d -> d.toString()).collect(Collectors.joining(", ")));
        }
        if (shape.getStrokeDashOffset() != 0) {
            elem.setAttribute("stroke-dashoffset", shape.getStrokeDashOffset() + "");
        }
        if (shape.getStrokeLineCap() != StrokeLineCap.BUTT) {
            String linecap = null;
            switch (shape.getStrokeLineCap()) {
            case SQUARE:
                linecap = "square";
                break;
            case BUTT:
                linecap = "butt";
                break;
            case ROUND:
                linecap = "round";
                break;
            }
            elem.setAttribute("stroke-linecap", linecap);
        }
        if (shape.getStrokeLineJoin() != StrokeLineJoin.MITER) {
            String linejoin = null;
            switch (shape.getStrokeLineJoin()) {
            case MITER:
                linejoin = "miter";
                break;
            case BEVEL:
                linejoin = "bevel";
                break;
            case ROUND:
                linejoin = "round";
                break;
            }
            elem.setAttribute("stroke-linejoin", linejoin);
        } else {
            if (shape.getStrokeLineJoin() == StrokeLineJoin.MITER) {
                // SVG needs a miter limit of at least 1, so a JavaFX limit of 0.5 is written as
                // "1.0".
                elem.setAttribute("stroke-miterlimit", Math.max(1, shape.getStrokeMiterLimit()) + "");
            }
        }
    }

    protected abstract Element toElement(SVGDocument doc);

    /**
     * Only plain Color paints are written; gradients, patterns and null leave the attribute unset.
     * A colour with opacity 0 becomes "none". A partly transparent colour also adds an opacity
     * attribute, e.g. opacity 0.5 on fill adds fill-opacity "0.5".
     */
    private final void applyPaint(Element elem, String prefix, Paint paint) {
        if (paint instanceof Color) {
            Preconditions.checkArgument(Sets.newHashSet("fill", "stroke").contains(prefix));
            Color c = (Color) paint;
            if (c.getOpacity() == 0.0) {
                // fully transparent colours are written as "none"
                elem.setAttribute(prefix, "none");
            } else {
                elem.setAttribute(prefix, "#" + ColorUtils.toHex(c));
                if (c.getOpacity() < 1.0) {
                    elem.setAttribute(prefix + "-opacity", c.getOpacity() + "");
                }
            }
        }
    }

    /**
     * Scans the JavaFX style string as "name: value;" declarations, dropping an optional -fx-
     * prefix, and keeps only names in STYLE_PROPERTIES. underline and strikethrough set to true
     * become text-decoration, and all other declarations are dropped.
     */
    private final String extractStyle() {
        StringBuffer buff = new StringBuffer();
        // Group 2 is the property name and group 3 is the value with its colon and closing
        // semicolon, so "-fx-fill: red; -fx-underline: true" yields "fill: red; text-decoration:
        // underline;".
        Pattern p = Pattern.compile("\\s*(\\s*-fx-)?([^:]+)(:[^;]+(;|$))");
        Matcher m = p.matcher(shape.getStyle());
        while (m.find()) {
            if (m.groupCount() >= 2) {
                String prop = m.group(2).trim();
                String val = m.group(3).trim();
                if (SvgShape.STYLE_PROPERTIES.contains(prop)) {
                    buff.append(prop);
                    buff.append(val);
                    buff.append(' ');
                } else if ("underline".equals(prop) && val.toLowerCase().contains("true")) {
                    buff.append("text-decoration: underline; ");
                } else if ("strikethrough".equals(prop) && val.toLowerCase().contains("true")) {
                    buff.append("text-decoration: line-through; ");
                }
            }
        }
        return buff.toString().trim();
    }

}
