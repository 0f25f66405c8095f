package bratenia.ccma.ui.dialog;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dialog2.ButtonType;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.overlay.Component;
import bratenia.ccma.overlay.SpectrumOverlayTask;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextFlow;

public class WelcomeDialog extends ButtonDialog<Object>
{
    /**
     *  A wrapper around a path within the application's welcome directory.
     *  Used for tracking which files to open at the users' convenience.
     *
     */
    public static abstract class Option
    {
        private final String name;

        // Both paths are resolved against the application's welcome directory
        private final Path primaryPath;
        private final Path fallbackPath;

        /**
         * The name and primary path must be non-blank; a blank or null fallback path just becomes
         * null, meaning no overlay.
         */
        public Option(String name, String primaryPath, String fallbackPath)
        {
            Preconditions.checkNotNull(name);
            Preconditions.checkArgument(!StringUtils2.isBlank(name));
            Preconditions.checkNotNull(primaryPath);
            Preconditions.checkArgument(!StringUtils2.isBlank(primaryPath));

            this.name = name;
            this.primaryPath  = resolvePath(primaryPath);
            this.fallbackPath = resolvePath(fallbackPath);
        }

        public final boolean hasPrimaryPath()
        {
            return primaryPath != null;
        }

        public final String getName()
        {
            return this.name;
        }

        public final void open(ModuleBase module)
        {
            assert this.primaryPath != null;

            // A one-element array lets the anonymous tasks below share the command that the first
            // task creates.
            final Command[] result = new Command[1];
            // Open the "primaryPath"
            module.runWhenReady(new BackgroundTask(true, false)
                {
                    @Override
                    public void run()
                    {
                        final Map<String, Object> paramMap = ImmutableMap.<String, Object>of("opened.file", primaryPath);
                        result[0] = createTask(module, paramMap);
                        if (result != null)
                        {
                            module.getLifecycleRegistry().invokeLater(result[0]);
                        }
                    }
                });

            // If the primary document was opened and the module is a Component, overlay the "fallbackPath" on it
            module.getLifecycleRegistry().invokeLater(new BackgroundTask(false, false)
            {
                @Override
                public void run()
                {
                    // This reads result[0] without a null check, so it relies on createTask having
                    // returned a command.
                    if (fallbackPath != null && !result[0].isCancelled() && module instanceof Component)
                    {
                        module.getLifecycleRegistry().invokeLater(new SpectrumOverlayTask((Component) module, fallbackPath));
                    }
                }
            });

            // Bind the resulting file to that module
            final Path resolvedPath = Paths.get(System.getProperty("user.home")).resolve(FileUtils.getFileName(primaryPath));
            final DocumentState.DocumentLocation location = new DocumentState.DocumentLocation(resolvedPath, false);
            module.getLifecycleRegistry().invokeLater(new BackgroundTask(true, false)
            {
                @Override
                public void run()
                {
                    // Set the file only if the OpenDocumentCommand was successful,
                    //   and only if module is a supported instance
                    if (!result[0].isCancelled() && module instanceof AutosaveModule)
                    {
                        final AutosaveModule auto = (AutosaveModule) module;
                        auto.getDocumentState().setFile(location);
                    }
                }
            });
        }

        protected abstract OpenDocumentCommand createTask(ModuleBase module, Map<String, Object> paramMap);

        /**
         * Returns null for a blank or null path, which hasPrimaryPath and the fallback check treat
         * as absent.
         */
        private static Path resolvePath(final String path)
        {
            Path result = null;
            if (!StringUtils2.isBlank(path))
            {
                result = AppPaths.getWelcomeDir().resolve(path);
            }
            return result;
        }
    }

    private final AutosaveModule target;
    private final CheckBox dontShowCheckBox = new CheckBox(CommonMessages.welcomeDialogDontShowCheckbox$);
    private final TextFlow messageFlow = new StyledTextFlow();
    private final String messageTemplate;
    private final Option option;
    private final boolean skipEvaluation;
    private final String preferenceKey;
    private String detailsText = null;

    public WelcomeDialog(AutosaveModule target, String messageTemplate, Option option, boolean skipEvaluatorCheck, String preferenceKey)
    {
        super(target.getWindow(),
            CommonMessages.printf(CommonMessages.welcomeDialogTitle$, target.getType().getModuleName()),
            ImageUtils.loadImageFor(target), true, true);
        // The preference key must already be declared in Prefs, because buildDialog reads and
        // writes it as a boolean.
        Preconditions.checkArgument(Prefs.isDeclared(preferenceKey));
        Preconditions.checkArgument(!StringUtils2.isBlank(messageTemplate));

        this.target = target;
        this.preferenceKey = preferenceKey;
        this.messageTemplate = messageTemplate.trim();
        this.option = option;
        this.skipEvaluation = skipEvaluatorCheck;
    }

    @Override
    protected void cleanup()
    {
        super.cleanup();
    }

    @Override
    protected Region buildContent()
    {
        addButton(dontShowCheckBox, ButtonType.CUSTOM_LEFT);
        //The selected state of the dont show checkbox is the opposite of what the preference is.
        dontShowCheckBox.setSelected(!Prefs.getBoolean(preferenceKey));
        // Unlicensed users always see this dialog (see buildDialog), so the checkbox is hidden for
        // them.
        dontShowCheckBox.setVisible(!Activation.getInstance().isUnlicensed());
        // The dialog's own buttons are set up in addListeners, which runs just before showing.
        getButtonBar().setVisible(false);

        StackPane.setMargin(messageFlow, new Insets(UiScale.scale(1.0), UiScale.scale(1.0), UiScale.scale(1.5), UiScale.scale(1.0)));
        final StackPane pane = new StackPane(messageFlow);
        pane.setMaxWidth(UiScale.scale(40.0));
        pane.setMinWidth(UiScale.scale(25.0));
        return pane;
    }

    protected boolean canOfferOption(AutosaveModule mod)
    {
        // An option is offered only if it has a primary path and the target has no file yet, so an
        // open document is never replaced.
        return option != null && option.hasPrimaryPath() && mod.getDocumentState().getFile() == null;
    }

    /**
     *  Appends the message shown by this dialog, once it is known,
     *      to the description.
     */
    @Override
    protected String describe()
    {
        return this.detailsText == null
                ? super.describe()
                :super.describe() + "\n\n" + this.detailsText + '\n';
    }

    @Override
    protected String getResultText()
    {
        return null;
    }

    private void addListeners()
    {
        // The text used in the middle of the message, detailing what the user will get when they click "Yes"
        String question = canOfferOption(target) ? option.getName() : "";
        // Unlicensed users get the evaluation text in front of the option name, unless the caller
        // asked to skip it.
        if (Activation.getInstance().isUnlicensed() && !skipEvaluation)
        {
            question = StringUtils2.format(CommonMessages.welcomeDialogEvaluationText$ + question, target.getType().getModuleName(), "https://www.vendor-shop.example/products");
        }

        if (canOfferOption(target))
        {
            getOkButton().setText(CommonMessages.welcomeDialogYesButton$);
            getCancelButton().setText(CommonMessages.welcomeDialogNoButton$);
            getCancelButton().setVisible(true);

            // Generate the text for the message dialog
            messageFlow.getChildren().setAll(MarkupText.toTexts(StringUtils2.format(messageTemplate, question)));
        }
        else
        {
            // Hide the OK button, convert the Cancel button into an OK button
            getOkButton().setVisible(false);
            ((Button) getCancelButton()).setCancelButton(false);
            ((Button) getCancelButton()).setDefaultButton(true);
            ((Button) getCancelButton()).setCancelButton(true);
            getCancelButton().setText(CommonMessages.welcomeDialogOKButton$);

            // Generate the text for the message dialog
            messageFlow.getChildren().setAll(MarkupText.toTexts(StringUtils2.format(messageTemplate, question)));
        }
        // This must follow the 'if' clause so that this.detailsText
        // considers the new text that may have been added
        this.detailsText = messageFlow.toString();
    }

    /**
     * Callers should use buildDialog, which also checks the preference and opens the option.
     */
    @Override
    @Deprecated
    public final ButtonDialog<Object> show()
    {
        // Require that this method is called on the background thread
        FxThread.assertThread(false);
        // Set up the message on the FX thread before showing
        FxThread.runNowOrWait(this::addListeners);
        return super.show();
    }

    public final void buildDialog()
    {
        // This should always be called on the background thread
        FxThread.assertThread(false);

        // When unlicensed the dialog is shown whatever the preference says; otherwise only while
        // the preference is true.
        if(Activation.getInstance().isUnlicensed() || Prefs.getBoolean(preferenceKey) == true)
        {
            show();
            // The checkbox is inverted: ticking "don't show" stores false.
            Prefs.setBoolean(preferenceKey, !dontShowCheckBox.isSelected());
            // Open the option unless the dialog was cancelled
            if (!isCancelled() && option != null)
            {
                option.open(target);
            }
        }
    }
}
