package bratenia.ccma.controls;

import javafx.scene.Node;
import javafx.scene.text.TextFlow;

/**
 * A TextFlow for the application's formatted texts (see MarkupText): it carries the
 * "styled-text-flow" style class so that style sheets can give all of them the same look.
 */
public class StyledTextFlow extends TextFlow {

    public StyledTextFlow(Node... children) {
        super(children);
        // Every instance carries this class; removing it drops the shared look from that flow.
        getStyleClass().add("styled-text-flow");
    }
}
