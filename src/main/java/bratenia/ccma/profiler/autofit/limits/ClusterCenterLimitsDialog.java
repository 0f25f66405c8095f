/*
 * Shows a dialog where the user edits a PPM range of cluster center limits for the profiler's
 * selected cluster and picks a TSV file to save or append them to, producing an ExportTarget as
 * its result. The constructor prepares the number format and the file field. buildContent then
 * builds the range field, runs a first validation and attaches listeners, and cleanup detaches
 * them. updateSaveState is the shared check: it runs at build time, on every change of the range
 * field's summary and on each file field action, and enables OK only when the range is valid and
 * the file is usable.
 */
package bratenia.ccma.profiler.autofit.limits;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.dualist.FileField;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.rangefield.NumberRangeField;
import bratenia.ccma.core.ui.controls.rangefield.validation.ValidationResult;
import bratenia.ccma.rangefield.validation.ValidationStatus;
import bratenia.ccma.ui.format.NumberFormatter;
import bratenia.ccma.ui.input.UiScale;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A class for asking the user to set transform limits
 */
public final class ClusterCenterLimitsDialog extends ButtonDialog<ExportTarget> {
    /*+--------------+
      | Constructors |
      +--------------+*/

    /**
     * @param project The window/view we are associated with.
     */
    public ClusterCenterLimitsDialog(ProfilerWindow project) {
        // The title embeds the compound data name and the selected cluster's index, so the model
        // must have a selected cluster before this dialog is built.
        super(project.getStage(),  "Customized Cluster Center Limits for " +
                project.getModel().getCompoundData().getName() + " (cluster " +
                project.getModel().getSelectedCluster().getIndex() + " )", null, true, true);
        Preconditions.checkArgument(project != null);
        this.project = project;
        // The format must exist before buildContent runs, because createLimitsField reads its
        // fraction digit limits.
        numberFormat = createNumberFormat();
        FileDialog fcd = new FileDialog(project.getFileLocation());
        fcd = new FileDialog(project.getFileLocation());
        fcd.setTitle("COMPLETE Autofit configuration file");
        fcd.getFilters().add(FileDialog.tsvFilter);
        fcd.setSelectedFilter(FileDialog.tsvFilter);
        // The last used configuration file is remembered in preferences, and it is offered as the
        // starting path only if that file still exists and is writable.
        String name = Prefs.getString("profiler.autofit.configFile");
        if (name!="") {
        	Path p = Paths.get(name);
        	if (p.toFile().exists() && Files.isWritable(p)) {
        		fcd.setInitialPath(p);
        	}
        }
        // fileChooser is final and is read by buildContent, the listeners and updateSaveState, so
        // it is created here before any of them run.
        fileChooser = new FileField("Save/Append Custom Cluster Center Limits to Autofit Configuration File:", fcd, FileField.ChooserMode.FILE_SAVE);
    }

    /*+---------------------+
      | ButtonDialog Method |
      +---------------------+*/
    /**
     * Extends the ButtonDialog cleanup by detaching the listeners
     */
    @Override
    protected void cleanup() {
    	// Detaches the listeners added in attachListeners.
    	super.cleanup();
    	detachListeners();
    }
    /**
     * Needs limitsField to exist, since the summary listener is added to it; the listener is kept
     * in a field so detachListeners removes that same instance.
     */
    private void attachListeners() {
    	validationListener = (obs, ov, nv) -> { updateSaveState(); };
    	limitsField.summaryProperty().addListener(validationListener);
        EventHandler<ActionEvent> handler = new EventHandler<ActionEvent> () {
        	@Override
        	public void handle (ActionEvent ev) {
        		// When the file field fires, a writable chosen path is stored in preferences so
        		// the constructor can offer it next time; validation is rerun whether or not a
        		// path was chosen.
        		Path path = fileChooser.getSelectedPath();
        		if (path != null) {
        			Path pbase = path.resolve(path);
        			if (Files.isWritable(pbase)) {
        				Prefs.setValue("profiler.autofit.configFile", pbase.toFile().toString());
        			}
        		}
        		updateSaveState();
        	}
        };
        fileChooser.setActionHandler(handler);
    }
    /**
     * Undoes exactly what attachListeners attaches: the summary listener and the file field action
     * handler.
     */
    private void detachListeners() {
    	limitsField.summaryProperty().removeListener(validationListener);
    	fileChooser.setActionHandler(null);
    }
    @Override
    protected Region buildContent() {
    	// Order matters: buildLimitsPane creates limitsField, which both updateSaveState and
    	// attachListeners use, and the first updateSaveState sets the OK button state before any
    	// change event arrives.
    	Region limits = buildLimitsPane();
        VBox scaleVbox = new VBox(UiScale.scale(2.0), limits, fileChooser);
        scaleVbox.setFillWidth(true);
		updateSaveState();
    	attachListeners();
        return scaleVbox;
    }

    /**
     * Implements ButtonDialog abstract method for doing something with button-pressed
     */
    @Override
    protected void onButtonPressed(ButtonBase button) {
        if (button == getOkButton()) {
        	// The result pairs the cluster selected at the moment OK is pressed with the range
        	// field's value, cast to DoubleRange, and the chosen path.
        	setResult(new ExportTarget(project.getModel().getSelectedCluster(), (DoubleRange) limitsField.getValue(), fileChooser.getSelectedPath()));
            close(false);
        } else {
            // Any other button clears the result to null.
            setResult(null);
            close(true);
        }
    }

    /*+----------------+
      | Helper Methods |
      +----------------+*/

    private Region buildLimitsPane() {	
        HBox hboxLimitsLabel = new HBox(UiScale.scale(0.5));

        limitsField = createLimitsField();
        limitsField.setColumnCount(12);
        
        Label ppmLabel = new Label("PPM");

        hboxLimitsLabel.setAlignment(Pos.BASELINE_LEFT);
        hboxLimitsLabel.getChildren().setAll(limitsField, ppmLabel);

        VBox fieldsVBox = new VBox(UiScale.scale(1.0));
        fieldsVBox.getChildren().setAll(hboxLimitsLabel);

        TitledBorderPane resizePane = new TitledBorderPane("Cluster center limits", fieldsVBox);
	    resizePane.setMaxWidth(Double.MAX_VALUE);
        
        return resizePane;
    }

    private NumberRangeField createLimitsField() {
        // The field accepts values from -1000 to 1000 PPM; 0.0005 PPM serves both as the field's
        // default window size and as the minimum width enforced below.
        DoubleRange userLimits = new DoubleRange(-1000,1000);
    	double defaultWindowSizePpm = 0.0005;
    	
    	int maxFracDigits = numberFormat.getMaximumFractionDigits();
        int minFracDigits = numberFormat.getMinimumFractionDigits();

        // The range field's decimal limits follow numberFormat's fraction digit settings.
        NumberRange limitsNumberRange =
            NumberRange.ofDouble(
                userLimits.lowerValue().doubleValue(), userLimits.upperValue().doubleValue(),
                minFracDigits, maxFracDigits
            );
        
        NumberRangeField limitsField = new NumberRangeField(limitsNumberRange, defaultWindowSizePpm);
        

        OverlaySettings settings = project.getModel();
        DoubleRange currentTransformLimit = settings.selectedRegionIn(Unit.PPM);
        // A selected overlay region seeds the field. A region narrower than 0.0005 PPM is widened
        // by half the shortfall on each side: a length of 0.0002 gives a shift of 0.00015, and the
        // widened range is 0.0005 wide around the same center.
        if (null != currentTransformLimit) {
        	// ensure at least minimum window size
        	if (currentTransformLimit.length() < defaultWindowSizePpm) {
        		double shift = 0.5*(defaultWindowSizePpm-currentTransformLimit.length());
   				currentTransformLimit = currentTransformLimit.shift((-shift), shift);
        	}
        	limitsField.setRange(currentTransformLimit);
        } else {
	        // Without a selected region, the field starts from the range the compound data reports
	        // for the selected cluster index; this cast requires the compound data to be a
	        // PageModel.
	        PageModel compoundData;
	        compoundData = (PageModel)settings.getCompoundData();
	        DoubleRange transformLimit = compoundData.getRange(settings.getSelectedCluster().getIndex(), true);
	        limitsField.setRange(transformLimit);
        }
        return limitsField;
    }

    private  NumberFormat createNumberFormat() {
        // Allows 1 to 99 fraction digits, set from a reference of 0.0001.
        NumberFormatter formatter = new NumberFormatter(1, 99);
        formatter.setReferenceValue(0.0001);
        return formatter;
    }
    
    /**
     * This sets the Save button to enabled or disabled
     */
    private void updateSaveState() {
        // A disabled range field counts as valid, so only the file check can then block OK.
        ValidationResult status = ValidationStatus.VALID;

        if (!limitsField.isDisabled()) {
            status = limitsField.getStatus();
        }
        // check file validity
        boolean fileExists = false;
        // Taken together, the file rule is that a path must be selected, and if that file already
        // exists it must be writable; a path to a file that does not exist yet is accepted.
        boolean okFile = (fileChooser.getSelectedPath()!=null);
        if (okFile) {
        	fileExists = fileChooser.getSelectedPath().toFile().exists();
        }
        okFile = true;
        if (okFile && fileExists) {
        	okFile = Files.isWritable(fileChooser.getSelectedPath());
        }
        okFile = okFile && (fileChooser.getSelectedPath()!=null);
        

        // Messages go by priority: the range field's own status text first, then a missing path,
        // then an unwritable file; when saving is allowed, the status panel is cleared instead.
        boolean saveEnabled = status.isValid() && okFile;
        String message = null;
        StatusPanel statusPanel = getButtonBar();

        if (saveEnabled) {
            statusPanel.clear();
        } else if (!status.isValid()) {
            message = limitsField.getStatusText(false);
        } else if (!okFile) {
        	if (fileChooser.getSelectedPath()==null) {
        		message = "No file specified";
        	} else {
        		message = "File is not writtable";
        	}
        } 
        
        if (null != message)
            statusPanel.setMessage(message, MessageLevel.ERR);
        // The OK button follows saveEnabled on every call, so it is re-enabled as soon as both
        // checks pass.
        getOkButton().setDisable(!saveEnabled);
    }

    /*+------------------+
      | Member Variables |
      +------------------+*/

    private ChangeListener<String>  validationListener;
    private final NumberFormat             numberFormat;
    private final FileField fileChooser;
    /**
     * Not final because it is created in buildContent, after the constructor; any method that uses
     * it must not run before then.
     */
    private NumberRangeField               limitsField;
    private final ProfilerWindow project;
}
