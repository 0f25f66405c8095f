/*
 * Adapts the welcome dialog for the customizer by passing WelcomeDialog its main text, a shared
 * sample option, an activation flag and a preference key. canOfferOption also offers the options
 * when the open document still holds an unchanged default compound. The sample option turns its
 * resources into compound options and opens them as a compound file task.
 */
package bratenia.ccma.dialogs;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.CompoundOptions;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.document.command.AutosaveModule;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.ui.dialog.WelcomeDialog;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.compound.file.OpenCompoundFileTask;
import bratenia.utils.StringUtils2;

import java.util.Map;

final
public class StartupTask
	extends WelcomeDialog
{
	//----------------------------------------------------------------------
	// CLASS FIELDS
	//----------------------------------------------------------------------

	public static
	final
	WelcomeDialog.Option sampleFactory = new SampleFactory();

	//----------------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------------

	/**
	 * Constructor.
	 *
	 * @param doc  the customizer document
	 */
	public StartupTask(
	    final CustomizerController doc)
	{
		// Whether customizer saving is activated is passed as the boolean argument, and the final
		// string is the preference key given to the base dialog.
		super(
            doc,
            StringUtils2.format(
                CustomizerMessages.welcomeDialogMainText$,
                new Object[]{"https://www.vendor.example/support/nmrsuite/26.0/#?customizer", "%s"}),
            sampleFactory,
			Activation.getInstance().isCustomizerSave(),
			"customizer.welcome.dialog");
	}

	//----------------------------------------------------------------------
	// SUPERCLASS OVERRIDES - WelcomeDialog
	//----------------------------------------------------------------------

	@Override
	protected
	boolean
	canOfferOption(
		final AutosaveModule doc)
	{
	    final Compound compound =
	        ((CustomizerController) doc).getDocumentStore().getDataset();
	    // A fresh Compound is built only to read the default name to compare against.
	    final Compound defaultCompound = new Compound();
	    // The compound counts as default only when a dataset exists, has the default name and has
	    // no clusters; a null dataset gives false.
	    final boolean isDefault = compound != null &&
            compound.getName().equals(defaultCompound.getName()) &&
            compound.getClusterCount() == 0;

	    // Either condition is enough, so a renamed or clustered compound still gets the options
	    // whenever the superclass allows them.
	    return super.canOfferOption(doc) || isDefault;
	}

	//----------------------------------------------------------------------
	// PRIVATE INNER CLASSES
	//----------------------------------------------------------------------

	private
	static
	final
	class SampleFactory
		extends WelcomeDialog.Option
	{
		public SampleFactory()
		{
		    // Benchtop-restricted activations get a different label; the two strings after it are
		    // the option's resource names.
		    super(
                Activation.getInstance().isBenchtopRestricted() ?
                    CustomizerMessages.welcomeDialogBenchtopSampleText$ :
                    CustomizerMessages.welcomeDialogSampleText$,
			    "compound.xcpd",
			    "overlay.cnx");
		}

		@Override
		protected
		OpenDocumentCommand
		createTask(
			final ModuleBase			doc,
			final Map<String, Object>	resources)
		{
			final CompoundOptions options = new CompoundOptions(resources);
			// The document must be a CustomizerController, or the cast throws ClassCastException.
			return new OpenCompoundFileTask(
	            (CustomizerController) doc,
	            options);
		}
	}

	//----------------------------------------------------------------------
}
