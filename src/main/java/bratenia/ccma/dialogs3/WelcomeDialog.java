/*
 * Profiler welcome dialog that passes the base dialog its formatted main text, a shared sample
 * option, Activation's isProfilerSave flag and a string key. The sample option's label depends on
 * whether activation is benchtop-restricted. Choosing that option builds an OpenProfileCommand
 * from the supplied options map.
 */
package bratenia.ccma.dialogs3;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.options.CompSelectionOptions;
import bratenia.ccma.document.command.OpenDocumentCommand;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.commands.tasks.profile.OpenProfileCommand;
import bratenia.utils.StringUtils2;

import java.util.Map;

public final class WelcomeDialog extends bratenia.ccma.ui.dialog.WelcomeDialog
{
	/**
	 * Built once when the class is initialized, so the label chosen in WelcomeSample reflects
	 * activation state at that moment.
	 */
	public static final Option sampleFactory = new WelcomeSample();
	
	public WelcomeDialog(ProfilerWindow module)
	{
		super(
				module,
				StringUtils2.format(
						ProfilerMessages.welcomeDialogMainText$, 
						new Object[]{"https://docs.example/support/26.0/#?profiler", "%s"}), 
				sampleFactory, 
				Activation.getInstance().isProfilerSave(), 
				"profiler.welcome.dialog");
	}
	
	private static final class WelcomeSample extends Option
	{
		public WelcomeSample()
		{
			super(
					Activation.getInstance().isBenchtopRestricted()? ProfilerMessages.welcomeDialogBenchtopSampleText$ : ProfilerMessages.welcomeDialogSampleText$,
							"profiler.cnx",
							""
							);
		}
		
		@Override
		protected OpenDocumentCommand createTask(ModuleBase module, Map<String, Object> options)
		{
			CompSelectionOptions compOptions = new CompSelectionOptions(options);
			// The module must be a ProfilerWindow for this cast to work. The raw options map is
			// wrapped in CompSelectionOptions before it is handed to the command.
			return new OpenProfileCommand((ProfilerWindow) module, compOptions);
		}
	}
}
