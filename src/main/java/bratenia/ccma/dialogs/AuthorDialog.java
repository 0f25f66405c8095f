package bratenia.ccma.dialogs;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.rangefield.StringField;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.model.math.ResourceUtils;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final
public class AuthorDialog
extends ButtonDialog<String>
{
	
    private final CustomizerController document;

    private StringField authorField;
    
    private ChangeListener<String> authorListener;

    // ------------------------------------------------------------------------
	// Constructors
	// ------------------------
	/**
     * Constructor.
     *
     * @param document  the document
     */
    public AuthorDialog(
        final CustomizerController document)
    {
        // A null document throws from getFrame() here, before the precondition check below runs.
        super(document.getFrame(),
        		CustomizerMessages.authorDialogTitleText$, 
        		null,
        		true,
        		true);
        
        // ============
        // Preconditions
        // ============
        
        Preconditions.checkNotNull(document);
        // ======
        // Logic
        // ======
        this.document = document;        
    }
    
    // ------------------
	// Implements Base
	// ---------------
    
	@Override
	protected void 
	cleanup()
	{
		// The author listener is detached before the base cleanup runs.
		detachListeners();
		super.cleanup();
	}
	
	/**
	 * Attaches the listener that revalidates the author on every change.
	 */
	private
	void
	attachListeners()
	{
		// Every text change calls validateAuthor, which checks the author again and updates the
		// OK button and message.
		authorListener = (o, oldValue, newValue) ->
        {
        	// turn off the ok button if the field is not valid
        	validateAuthor();
        };
        
        authorField.textProperty().addListener(authorListener);        
	}

	/**
	 * Detaches the author listener.
	 */
	private
	void
	detachListeners()
	{
		authorField.textProperty().removeListener(authorListener);
	}

	/**
	 * authorField is created here. attachListeners, detachListeners and validateAuthor all depend on it,
	 * so they can run only after this method.
	 */
	@Override
	protected Region 
	buildContent()
	{
		authorField = new StringField();
		
		final Compound dataset = document.getDocumentStore().getDataset();
		// Requires a loaded dataset; a null dataset throws here.
		authorField.setValue(dataset.getAuthor());
		authorField.requiredProperty().set(true);
        
		// create the content
		final double spacing = UiScale.scale(0.5);

		final Label authorLabel = new Label(CustomizerMessages.authorDialogLabelText$);;
        VBox.setMargin(authorLabel, new Insets(spacing));
        // No bottom margin is used here, since the field is the last item in the box.
        VBox.setMargin(authorField, new Insets(spacing, spacing, 0, spacing));

        // validate the initial value
        validateAuthor();

        // listen for changes
        attachListeners();

		// By this point the initial value has been checked and the listener attached.
		return new VBox(authorLabel, authorField);
	}

	@Override
	protected void 
	onButtonPressed(final ButtonBase button)
	{
		if (button == this.getOkButton())
		{
			// handle the OK clicks
			final String author = authorField.getValue();
			// The entered author is saved to preferences. A null value becomes an empty string
			// only in the dialog result.
			Prefs.setValue("customizer.compound.author", author);
			this.setResult(author == null ? "" : author);
		}

		super.onButtonPressed(button);
	}
	

	// ------------------------------------------------------------------------
	// PRIVATE INSTANCE METHODS
	// -------------------------
	
	/**
    * Validates the author and updates the OK button and the message.
    */
	private
    void
    validateAuthor()
    {
	   	final String author = authorField.getValue();
	      	
	   	// when the field is invalid
		if (!authorField.isValid())
		{
			// An invalid field shows an error and disables the OK button.
			this.getOkButton().setDisable(true);
			final String message = authorField.getErrorMessage(false);
			this.getButtonBar().showMessage(message, MessageLevel.ERR);
		}
		else if (isValidAuthor(author))
		{
			this.getOkButton().setDisable(false);
			this.getButtonBar().clearMessage();
		}
		else
		{
			this.getOkButton().setDisable(true);
			this.getButtonBar().showMessage(CustomizerMessages.authorDialogBadAuthorText$,
				MessageLevel.ERR);
		}
	}
	
	public static final 
	boolean
	isValidAuthor(final String author)
	{
		// With privileged authoring any name is allowed; otherwise reserved names are rejected.
		return Activation.getInstance().isCmxAuthoring() ||
				!ResourceUtils.isBrateniaClass(author);
	}
}
