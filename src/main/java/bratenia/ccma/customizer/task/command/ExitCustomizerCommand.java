package bratenia.ccma.customizer.task.command;

import bratenia.ccma.compound.file.CompoundTaskController;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.document.command.ExitModuleCommand;
import bratenia.utils.command.Command;

/**
 * Exits the Customizer: closes the compound, asking to save it if it changed, then the window.
 */
public final class ExitCustomizerCommand extends ExitModuleCommand {

    private final CustomizerController controller;

    public ExitCustomizerCommand(final CustomizerController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    protected Command createCloseCommand() {
        // A new close command is built on every call, so no state carries over from one exit to
        // the next.
        return new CompoundTaskController(controller, true);
    }
}
