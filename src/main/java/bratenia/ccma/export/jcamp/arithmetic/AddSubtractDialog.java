/*
 * Collects the inputs for adding a scaled spectrum to the open document or subtracting it: a
 * source spectrum file, a destination file, the operation and a constant. Each edit to the
 * constant, the operation, the source or the destination reruns validateInput. That method shows
 * the first problem in the button bar and enables OK only when none is left. Choosing a source
 * also starts a background read that rejects unreadable files and files whose point count differs
 * from the open spectrum. On OK the choices become an AddSubtractParams whose factor carries the
 * operation's sign; any other button gives a null result.
 */
package bratenia.ccma.export.jcamp.arithmetic;

import bratenia.ccma.application.AppVersion;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dialog.ProfileSetup;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.BackgroundTask;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javafx.beans.value.ChangeListener;

public class AddSubtractDialog extends ButtonDialog<AddSubtractParams>
{
    ProcessorModule context;
    
    private FileField sourcePicker;
    private FileField destinationPicker;
    private RadioButton addButton; 
    private RadioButton subtractButton;
    /**
     * Makes Add and Subtract exclusive, and its selected-toggle listener revalidates the inputs on
     * every change.
     */
    private final ToggleGroup operationGroup = new ToggleGroup();
    private NumberField constantField;
    /**
     * The constant starts at 1.0, so a plain add or subtract of the whole spectrum needs no
     * typing.
     */
    private final Number defaultConstant = 1.0;
    FileDialog destinationChooser;
    
    private ChangeListener<Toggle> operationListener;
    private ChangeListener<String> pathListener;
    /**
     * Set by the background read of the source and cleared each time a new source is chosen. While
     * it is true, validateInput keeps OK disabled.
     */
    private boolean sourceRejected = false;
    
    /**
     * Destination names replace the CNX extension with one of these suffixes, so the result keeps
     * the CNX extension.
     */
    private final String addSuffix = "-added" + FileType.CNX.getExtension();
    private final String subtractSuffix = "-subtracted" + FileType.CNX.getExtension();
    
    public AddSubtractDialog(ProcessorModule context)
    {
        super(context.getWindow(), "Add or subtract a spectrum", null, true, true);
        this.context = context;
    }
    
    /**
     * String.replace swaps every occurrence of the CNX extension in the whole path for the
     * subtract suffix, matching the operation selected by default. A path named sample plus that
     * extension becomes sample-subtracted plus it.
     */
    protected FileDialog createChooser(Path initialPath)
    {
        FileDialog chooser = new FileDialog(context.getDefaultDirectory());
        if (initialPath != null)
            chooser.setInitialPath(Paths.get(initialPath.toString().replace(FileType.CNX.getExtension(),
                                                                            subtractSuffix)));
        chooser.setTitle("");
        chooser.getFilters().add(FileDialog.cnxFilter);
        chooser.setSelectedFilter(FileDialog.cnxFilter);

        return chooser;
    }

    @Override
    protected Region buildContent() 
    {
        NumberRange kFieldRange = NumberRange.ofDouble(0., Double.MAX_VALUE,1, 7);
        constantField = new NumberField(kFieldRange);
        constantField.setMaxWidth(UiScale.scale(6.));
        
        sourcePicker = new FileField("Choose a spectrum to add or subtract", 
                                             new FileDialog(context.getDefaultDirectory()),
                                             FileField.ChooserMode.FILE_OPEN,
                                             true );

        destinationChooser = createChooser(documentPath());
        destinationPicker = new FileField("Choose a destination file", 
                                                  destinationChooser, 
                                                  FileField.ChooserMode.FILE_SAVE,
                                                  true);
        addButton = new RadioButton("Add");
        subtractButton = new RadioButton("Subtract");
        operationGroup.getToggles().setAll(new Toggle[]{addButton,subtractButton});

        HBox opBox = new HBox(UiScale.scale(1.));
        Label kLabel = new Label(" Addition/Subtraction Constant"); 
        opBox.setAlignment(Pos.CENTER_LEFT);
        opBox.getChildren().setAll(new Node[]{addButton,subtractButton,kLabel,constantField});
        
        Pane content = new VBox(UiScale.scale(1.));
        content.getChildren().setAll(new Node[]{sourcePicker,destinationPicker,opBox});

        // defaults
        subtractButton.setSelected(true);
        constantField.setValue(defaultConstant);
        sourcePicker.requestFocus();
        
        addListeners();
        // Runs once before any edit, so OK starts disabled until a source is chosen.
        validateInput();

        return content;
    }

    private void addListeners() 
    {
        // Listens to the constant's text, so each keystroke rechecks all the inputs.
        pathListener = (ov, t, t1) ->
        {
            validateInput();
        };
        constantField.textProperty().addListener(pathListener);
        
        operationListener = (ov, t, t1) ->
        {
            validateInput();
        };
        operationGroup.selectedToggleProperty().addListener(operationListener);
        
        sourcePicker.setActionHandler((ActionEvent event) ->
        {
            final Path pathToRead = sourcePicker.getSelectedPath();
            // Cleared first, so a new choice is not held back by an earlier rejected file while it
            // is being read.
            sourceRejected = false;
            if (pathToRead != null)
            {
                new BackgroundTask<CnxFile>()
                {
                    @Override
                    protected CnxFile compute()
                    {
                        return CnxFiles.readCnx(pathToRead);
                    }

                    @Override
                    protected void onResult(CnxFile cnx)
                    {
                        boolean isSuccessful = false;
                        if (cnx == null)
                        {
                            isSuccessful = false;
                            // An unreadable file runs a ProfileSetup task with an error title, as
                            // well as showing the message in the button bar.
                            context.runTask(new ProfileSetup(context,                
                                                              "Invalid CNX file",
                                                              AppVersion.getProductName() +
                                                              " Add/Subtractract a spectrum"));
                            getButtonBar().showMessage("Error reading " +
                                                       FileUtils.getFileName(pathToRead),
                                                       MessageLevel.ERR);
                        }
                        else
                        {
                            // The task combines the two spectra point by point over the open
                            // spectrum's length, so a source with a different point count is
                            // rejected.
                            isSuccessful = cnx.getSpectrum().getPointCount() ==
                                        context.getOverlayLinesTab().getSpectrum().getPointCount();
                            if (! isSuccessful)
                                getButtonBar().showMessage("Incompatible number of spectral points in " +
                                                           FileUtils.getFileName(pathToRead),
                                                           MessageLevel.ERR);
                        }

                        // This result arrives after validateInput below has run: a bad source
                        // is remembered and disables OK, a good one leaves that call's verdict.
                        sourceRejected = !isSuccessful;
                        if (!isSuccessful)
                            getOkButton().setDisable(true);
                    }
                }.start();
            }
            validateInput();
        });
        
        destinationPicker.setActionHandler((ActionEvent event) -> validateInput());
        // Each click rebuilds the destination from the document path and replaces whatever
        // destination was chosen before.
        addButton.setOnAction((ActionEvent event) -> updateDestination(addSuffix));
        subtractButton.setOnAction((ActionEvent event) -> updateDestination(subtractSuffix));
    }
    
    /**
     * With the subtract suffix, a document named sample plus the CNX extension gives a destination
     * named sample-subtracted plus that extension, in the place documentPath decides.
     */
    private void updateDestination(String suffix)
    {
        String newPath = documentPath()
                                .toString()
                                .replace(FileType.CNX.getExtension(),
                                         suffix);
        destinationChooser.setInitialPath(Paths.get(newPath));
        // Selecting the path keeps the destination picker and chooser in step.
        destinationPicker.getSelectedPaths().clear();
        destinationPicker.getSelectedPaths().add(Paths.get(newPath));
        validateInput();
    }

    /**
     * The open document's file; one not written yet (a spectrum just converted) lies in the default
     * folder under its suggested name, as Save offers it.
     */
    private Path documentPath()
    {
        DocumentState.DocumentLocation file = context.getOverlayLinesTab().getFile();
        return file.isReadOnly() ? file.getPath()
                : context.getDefaultDirectory().getDirectory().resolve(FileUtils.leafName(file.getPath()));
    }
    
    /**
     * Detaches the operation listener and the file fields' action handlers.
     */
    private void removeListeners()
    {
        operationGroup.selectedToggleProperty().removeListener(operationListener);
       
        sourcePicker.setActionHandler(null);
        destinationPicker.setActionHandler(null);
        sourcePicker.setActionHandler(null);
        
    }
    
    @Override
    protected void cleanup()
    {
        removeListeners();
        super.cleanup();
    }
    
    @Override
    protected void onButtonPressed(ButtonBase node)
    {
        if (node == getOkButton())
        {
            final Path destination = readPath(destinationPicker); 
            
            // The document's own path is the source and the picked file is the one added. Subtract
            // negates the constant, so a constant of 2 becomes a factor of -2.0.
            setResult(new AddSubtractParams(context.getOverlayLinesTab().getFile().getPath(),
                                            sourcePicker.getSelectedPath(),
                                            destination,
                                            (addButton.isSelected()? 
                                             constantField.getValue().doubleValue() : 
                                             -1.*constantField.getValue().doubleValue())
                                             ));
            close(false);
        }
        else
        {
            // Any button other than OK leaves a null result; AddSubtractTask checks isCancelled
            // before it reads the result.
            setResult(null);
            close(true);
        }
    }
    
    private Path readPath(FileField fileEnt)
    {
        // The field shows the path abbreviated to its width; the selection holds it whole.
        return fileEnt.getSelectedPath();
    }

    /**
     * The tests run in order and only the first failure's message is shown; OK is enabled only
     * when every test passes.
     */
    private void validateInput() 
    {
        boolean isSuccess = constantField.getValue() != null;
        // whether of not that is valid
        
        if (!isSuccess) 
        {
            getButtonBar().showMessage("Invalid constant", 
                                    MessageLevel.ERR);
        } 
        else if (sourcePicker.getSelectedPath() == null)
        {
            isSuccess = false;
            getButtonBar().showMessage("Choose a spectrum to add/subtract", 
                                    MessageLevel.INFO);
        }
        else if (sourceRejected)
        {
            isSuccess = false;
            getButtonBar().showMessage("Choose a compatible spectrum to add/subtract",
                                    MessageLevel.ERR);
        }
        else if (destinationPicker.getSelectedPath() == null)
        {
            isSuccess = false;
            getButtonBar().showMessage("Choose a destination file", 
                                    MessageLevel.INFO);
        }
        else if (readPath(destinationPicker).getParent() == null
                 || !readPath(destinationPicker).getParent().toFile().exists())
        {
            // A bare file name has no parent, so it fails here just as a path whose parent folder
            // does not exist does.
            isSuccess = false;
            getButtonBar().showMessage("Parent of destination file doest not exist",
                                       MessageLevel.INFO);
        }
        else
            getButtonBar().clear();
        
        getOkButton().setDisable(!isSuccess);
    }
}
