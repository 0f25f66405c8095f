/*
 * Converts a JavaFX Text node into an SVG text element. The element gets the node's position, its
 * font size, and its font family when that differs from the default font's family. It also gets
 * the attributes applyCommonAttributes sets, and the node's string as a child text node.
 */
package bratenia.utils.svg;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

final class SvgText extends SvgShape<Text>
{
    SvgText(Text text)
    {
        super(text);
    }

    @Override
    protected Element toElement(SVGDocument svgDocument)
    {
        Element textElement = svgDocument.createElementNS("http://www.w3.org/2000/svg", "text");

        Text text = getShape();
        // Coordinates and size are written with Java's double formatting, so 12 becomes "12.0".
        textElement.setAttribute("x", "" + text.getX());
        textElement.setAttribute("y", "" + text.getY());
        if (!Font.getDefault().getFamily().equals(text.getFont().getFamily()))
        {
            textElement.setAttribute("font-family", text.getFont().getFamily());
        }
        textElement.setAttribute("font-size", "" + text.getFont().getSize());

        applyCommonAttributes(textElement);

        textElement.appendChild(svgDocument.createTextNode(text.getText()));

        return textElement;
    }
}
