package bratenia.ccma.dialog;

import bratenia.ccma.ui.input.UiScale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * The header of a dialog: its title in bold on the left and, if given, its icon on the right.
 */
public class HeaderPane extends HBox
{
    private final Label titleLabel;

    /**
     * @param headerText the title; null for none
     * @param icon the icon; null for none
     */
    public HeaderPane(final String headerText, final Image icon)
    {
        super(UiScale.scale(1.0));
        getStyleClass().add("header-pane");
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(UiScale.scale(0.5), 0, UiScale.scale(0.5), 0));

        // A null title becomes an empty text, so getHeaderText never returns null.
        titleLabel = new Label(headerText == null ? "" : headerText);
        titleLabel.setWrapText(true);
        // The title is 1.2 times the default size, so a default of 12 gives 14.4.
        titleLabel.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, Font.getDefault().getSize() * 1.2));
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        // The title takes all spare width, which pushes the icon to the right edge.
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        getChildren().add(titleLabel);

        if (icon != null)
        {
            getChildren().add(new ImageView(icon));
        }
    }

    /**
     * @return the header's title ("" if it has none)
     */
    public String getHeaderText()
    {
        return titleLabel.getText();
    }
}
