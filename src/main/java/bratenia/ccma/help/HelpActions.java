/*
 * Defines the Help menu actions for a host window. Each Action is built with its text, icon and
 * optional shortcut, and its handler passes a new task to host.runTask, so the work happens in the
 * task rather than in the action. The host goes both to the UndoRedoActions superclass and into a
 * field that the handlers read when they fire. When the superclass reports a state change,
 * onStateChanged copies the host's enabled flag onto most of the actions.
 */
package bratenia.ccma.help;

import bratenia.ccma.application.ApplicationMessages;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.activation.ActivationTask;
import bratenia.ccma.application.launchers.HelpTask;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.undoredo.UndoRedoActions;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.model.math.ConverterBase;
import bratenia.ccma.prefman.actions.tasks.ExecuteCommandTask;

public class HelpActions extends UndoRedoActions {
    
    /**
     * Every handler lambda reads this field when its event fires, not when the action is built, so
     * the handlers only work once the constructor body has assigned it.
     */
    private HelpHost host = null;
    
    // Help Actions
    public final Action helpAction = ActionBuilder.builder().
        text(ApplicationMessages.helpCommandHelpActionName$).
        graphicFromPath("/graphics/icons/common/24x24/help.png"    ).
        acceleratorFromText(ApplicationMessages.helpCommandHelpActionHotKey$).
        onAction(e -> host.runTask(new HelpTask(host.getType(), HelpTask.HelpSource.ONLINE))).
        build();
    
    /**
     * Runs the same HelpTask as the online help action, with the same host type, but with the
     * LOCAL source, so the two differ only in where help is read from.
     */
    public final Action userGuideLocalAction = ActionBuilder.builder().
            text("User Guide (Local) ...").                        // TODO: MSG
            graphicFromPath("/graphics/icons/common/24x24/help.png").         // TODO: ICON
            acceleratorFromText("Shift+F1").                                    // TODO: SHORTCUT
            onAction(e -> host.runTask(new HelpTask(host.getType(), HelpTask.HelpSource.LOCAL))).
            build();
    
    public final Action tutorialAction = ActionBuilder.builder().
            text(CommonMessages.extractTutorialActionName$).
            graphicFromPath("/graphics/icons/common/24x24/extract.tutorial.png").
            onAction(e -> host.runTask(new ExtractTutorialTask(host))).
            build();
    
    public final Action openSampleAction = ActionBuilder.builder().
            text(CommonMessages.openSampleFileActionName$).
            graphicFromPath("/graphics/icons/common/24x24/open.sample.png").
            onAction(e -> host.runTask(new SampleFileTask(host))).
            build();
    
    public final Action saveLogAction = ActionBuilder.builder().
            text(CommonMessages.saveApplicationLogActionName$).
            graphicFromPath("/graphics/icons/common/24x24/save.log.png").
            onAction(e -> host.runTask(new SaveLogTask(host))).
            build();
    
    public final Action activationAction = ActionBuilder.builder().
            text(ApplicationMessages.activationShowDialogActionName$).
            graphicFromPath("/graphics/icons/common/24x24/license.file.png").
            onAction(e -> host.runTask(ActivationTask.forDocument(host))).
            build();
    
    /**
     * The label is formatted once, at field initialization, by putting the BuildInfo marketing
     * name into the message template.
     */
    public final Action aboutAction = ActionBuilder.builder().
            text(ConverterBase.printf(CommonMessages.showAboutDialogActionName$, 
                    ( BuildInfo.getMarketingName()))).
            graphicFromPath("/graphics/icons/nmrSuite/24x24/nmr.suite.png").
            onAction(e -> host.runTask(new BackgroundTask(false, false) {
                @Override
                public void run() {
                    // The superclass run is called first, and only then is the about pane created
                    // for the host and shown.
                    super.run();
                    new AboutPane(host).show();
                }
            })).
            build();
    
    public final Action updateAction = ActionBuilder.builder().
            text(CommonMessages.checkForUpdateCommandText$).
            graphicFromPath("/graphics/icons/common/24x24/update.png").
            onAction(e -> host.runTask(new ExecuteCommandTask(host))).
            build();
    
    /**
     * super(host) runs before the field initializers build the actions, and the host field is
     * assigned last, after all of them.
     */
    public HelpActions(HelpHost host)
    {
        super(host);
        this.host = host;
    }
    
    @Override
    public void dispose() {
        // Adds nothing to the superclass disposal.
        super.dispose();
    }
    
    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        // One flag read from the host state drives all six actions updated below, so they turn on
        // and off together.
        boolean enabled = host.getState().isEnabled();
        // userGuideLocalAction and updateAction are not updated here, so they keep whatever
        // enabled state they already have.
        helpAction.setEnabled(enabled);
        tutorialAction.setEnabled(enabled);
        openSampleAction.setEnabled(enabled);
        saveLogAction.setEnabled(enabled);
        activationAction.setEnabled(enabled);
        aboutAction.setEnabled(enabled);
    }
    
}
