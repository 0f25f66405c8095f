/*
 * Shows the last page of the batch wizards: a text summary, built from the shared BatchSettings
 * model, of what the chosen operation will do. The constructor adds a styled text flow, registers
 * a model listener and renders once. After that, each model change re-runs refreshSummary, and
 * onDispose removes the listener. refreshSummary picks message templates by operation and fills
 * counts and plural forms from the model's compound, cluster and file sets. It then converts the
 * marked-up result into text nodes that replace the flow's children.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.controls.StyledTextFlow;
import bratenia.ccma.ui.wizard.Wizard;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.ui.input.MarkupText;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.batch.wizard.BatchSettings.ClearOperation;
import bratenia.ccma.batch.wizard.BatchSettings.Operation;

import com.google.common.base.Joiner;

import java.text.Format;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.text.TextFlow;

/**
 * Text page for the Batch Edit wizard. This presents a summary of the required attributes as collected from the
 * prior steps.
 *
 */
final class SummaryStep extends WizardPage<BatchSettings>
{
    // Initialize the numberFormat (java.text.Format)
    private static final Format numberFormat = Ranges.RANGE_0_999999.createFormat ();
    /**
     * One flow is reused for the page's lifetime; each refresh replaces its children rather than
     * adding nodes.
     */
    private final TextFlow summaryText = new StyledTextFlow();
    /**
     * Kept in a field so the exact lambda instance that was added can be passed to removeListener
     * later.
     */
    private StateListener listener;

    /**
     * Constructor.
     *
     * @param wizard Associated wizard
     */
    public SummaryStep (Wizard<BatchSettings> wizard)
    {
        // The page is registered under the id summaryStep and titled by batchEditWiz5Summary$.
        super ("summaryStep", wizard, ProfilerMessages.batchEditWiz5Summary$);

        // Build the text, refresh it on model changes and show the current summary
        initSummaryText ();
        // Registered before the first refresh so every later model change rebuilds the text; the
        // listener is removed in onDispose.
        registerListener ();
        refreshSummary ();

        // Passing null leaves this page with no next step.
        setNextStep (null);
    }

    /**
     * Without this the model would keep the listener and go on calling refreshSummary after the
     * page is disposed.
     */
    @Override
    protected void onDispose ()
    {
        // Remove the model listener
        unregisterListener ();
    }

    private void initSummaryText ()
    {
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the flow's maximum width and
        // height are clamped to its preferred size.
        summaryText.setMaxSize (Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        summaryText.setStyle ("-fx-line-spacing: 1.5em;");

        getChildren ().add (summaryText);
    }

    private void registerListener ()
    {
        // The change source is ignored; any model change rebuilds the whole summary.
        listener = source -> refreshSummary ();
        getWizard ().getModel ().addListener (listener);
    }

    private void unregisterListener ()
    {
        // Relies on registerListener having stored the instance first, which the constructor's
        // order ensures.
        getWizard ().getModel ().removeListener (listener);
    }

    
    /**
     * Maps each clear operation to its message text in the EnumSet's iteration order, which is the
     * enum's declaration order; an empty set gives an empty list.
     */
    private List <String> clearDescriptions ( EnumSet <ClearOperation> clearOps ) 
    {
        List <String> clearTxt = new ArrayList <String> ();
        
        for ( ClearOperation op : clearOps )
        {
            switch ( op )
            {
                case FIT:
                    clearTxt.add ( ProfilerMessages.batchEditWiz5ClearFitsTxt$);
                    break;
                    
                case STAR:
                    clearTxt.add ( ProfilerMessages.batchEditWiz5ClearStarsTxt$);
                    break;
                    
                case CONC_LOCKS:
                    clearTxt.add ( ProfilerMessages.batchEditWiz5ClearConcLocksTxt$);
                    break;
                    
                case TRANSF_LOCKS:
                    clearTxt.add ( ProfilerMessages.batchEditWiz5ClearTranfocksTxt$);
                    break;
                    
                case PIN:
                    clearTxt.add ( ProfilerMessages.batchEditWiz5ClearPinsTxt$);
                    break;
                    
                case COLOR:
                    clearTxt.add ( ProfilerMessages.batchEditWiz5ClearColorsTxt$);
                    break;

                case PEAK_ANNOTATIONS:
                    clearTxt.add ( ProfilerMessages.batchEditWiz5ClearPeakAnnotations$);
                    break;
            }
        }
        
        return clearTxt;
    }
    
    
    
    /**
     * Rebuilds the message from scratch on every call; nothing from the previous text is kept.
     */
    private void refreshSummary ()
    {
        BatchSettings model = getWizard ().getModel ();

        // The operation set on the model before this page was built chooses which case below
        // writes the text.
        Operation operation = model.getOperation ();
        int n = model.getCompounds().size();
        int nset = model.getCompoundSet().size ();
        boolean isall = model.isAllProfiled();
        // multiple picks the plural form when more than one compound is chosen or all profiled
        // compounds are targeted; e.g. n = 1 with isall false gives singular, and n = 0 with isall
        // true gives plural.
        boolean multiple = n > 1 || isall;
        // mcset plays the same role for the cluster set: nset = 2 selects plural, while nset = 1
        // or 0 selects singular.
        boolean mcset = nset > 1;
        boolean omulti = model.isOutputMultipleProfiles();
        
        // Cases that assign nothing, such as the three automatic pH operations, leave this empty,
        // so the page then shows only the file count and finish lines.
        String msg = "";

        // There is no default case, so an operation missing here leaves msg empty.
        switch (operation)
        {
        // Targeting all profiled compounds uses a fixed description with no count; otherwise the
        // count n fills a singular or plural template, and the action template then wraps the
        // result.
        case LEGACYAUTO_FIT:
            if ( model.isAllProfiled())
            {
                String suffix = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$, ProfilerMessages.batchEditWiz5FitDescTxt3$ );
                msg = suffix;
            }
            else
            {
                
                String suffix = ProfilerMessages.printf (ProfilerMessages.pluralize (
                        ProfilerMessages.batchEditWiz5FitDescTxt$, multiple), n );
                suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix );
                // The flag isIgnoreFit, not the compound count, selects which form of the clobber
                // text is appended.
                suffix = suffix + "\n" +
                        ProfilerMessages.pluralize (ProfilerMessages.batchEditClobberFitsDescTxt$, model.isIgnoreFit ());
                msg = suffix;
            }
            break;
            
        // AUTO_FIT reads isall, the same flag the other cases read through isAllProfiled, and
        // always appends an output note.
        case AUTO_FIT:
        {
            String suffix1;
            if  (isall) {
                suffix1 = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$, ProfilerMessages.batchEditWiz5FitDescTxt3$ );
            }
            else {
                suffix1 = ProfilerMessages.printf (ProfilerMessages.pluralize (
                        ProfilerMessages.batchEditWiz5FitDescTxt$, multiple), n );
                suffix1 = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix1 );
            }
            
            // The output-naming note depends on whether fits go into one multi-profile file or one
            // file per attempt; its bracket markup is parsed later by MarkupText.toTexts.
            if (omulti) {
                suffix1 +=  ProfilerMessages.printf (
                        "\n[bold|Automated fits will be output in the form of cnx files containing multiple profiles next to their source files, \nwith \"_autofit.cnx\" appended to their original names.\nAny existing files will be overwritten.] ");

            } else {
                suffix1 +=  ProfilerMessages.printf (
                        "\n[bold|Automated fits will be output as [i| inputFile_(fit attempt number).cnx] next to their source files.\nAny existing files will be overwritten.] ");
            }
            msg = suffix1;
            break;
        }
            
        // STAR, CONC_LOCKS, PIN and COLOR follow the same all-profiled versus counted pattern,
        // each with its own pair of templates.
        case STAR:
            if ( model.isAllProfiled())
            {
                String suffix = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$, ProfilerMessages.batchEditWiz5StarDescTxt2$ );
                msg = suffix;
            }
            else
            {
                String suffix = ProfilerMessages.printf (ProfilerMessages.pluralize ( 
                        ProfilerMessages.batchEditWiz5StarDescTxt$, multiple), n );
                suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix );
                msg = suffix;
            }
            break;

        case CONC_LOCKS:
            if ( model.isAllProfiled())
            {
                String suffix = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$, ProfilerMessages.batchEditWiz5ConcLockDescTxt2$ );
                msg = suffix;
            }
            else
            {
                String suffix = ProfilerMessages.printf (ProfilerMessages.pluralize ( 
                        ProfilerMessages.batchEditWiz5ConcLockDescTxt$, multiple), n );
                suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix );
                msg = suffix;
            }
            break;
        
        case PIN:
            if ( model.isAllProfiled())
            {
                String suffix = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$,  ProfilerMessages.batchEditWiz5PinDescTxt2$);
                msg = suffix;
            }
            else
            {
                String suffix = ProfilerMessages.printf (ProfilerMessages.pluralize ( 
                        ProfilerMessages.batchEditWiz5PinDescTxt$, multiple), n );
                suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix );
                msg = suffix;
            }
            break;
            
        case COLOR:
            if ( model.isAllProfiled())
            {
                String suffix = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$,  ProfilerMessages.batchEditWiz5ColorDescTxt2$);
                msg = suffix;
            }
            else
            {
                String suffix = ProfilerMessages.printf (ProfilerMessages.pluralize ( 
                        ProfilerMessages.batchEditWiz5ColorDescTxt$, multiple), n );
                suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix );
                msg = suffix;
            }
            break;

        case SCALE_CONC:
            // The scale amount is formatted with the 0 to 999999 range format before substitution;
            // the second argument is the all text or the count as a string.
            String scaleAmount = numberFormat.format ( model.getScaleAmount () );
            String scaleMsg = ProfilerMessages.printf ( ProfilerMessages.pluralize (
                    ProfilerMessages.batchEditWiz5ScaleDescTxt$, multiple ), scaleAmount,
                isall ? ProfilerMessages.batchEditWiz5AllTxt$ : "" + n );
            scaleMsg = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, scaleMsg);

            msg = scaleMsg;
            break;

            
        case CLEAR:

            // The text list and the set both come from getClearOperations; the list is changed
            // below, while the set is only compared.
            List <String>  opList = clearDescriptions ( model.getClearOperations () );
            EnumSet <ClearOperation> es = model.getClearOperations();

            // If all are checked
            if ( EnumSet.allOf ( ClearOperation.class ).equals ( es ) )
            {
                // With every clear option checked and all compounds targeted, a fixed literal
                // replaces the list of options.
                String clearMsg = isall ? "clear all the profiled compounds in each file"
                        : ProfilerMessages.printf (
                                            ProfilerMessages.pluralize (
                                                    ProfilerMessages.batchEditWiz5ClearDescTxt$, multiple ),
                                            Joiner.on (", ").join ( opList ), "" + n );
                clearMsg = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, clearMsg);
                msg = clearMsg;
            }
            else // at least one op is not in the list
            {
                String clearMsg;
                String clear = null;
                
                // Builds an "A, B, and C" style list: with [A, B, C] the last item C is removed, A
                // and B are joined as "A, B", and since two items remain a comma goes before the
                // and-text and C. With [A, B] only a space precedes it, giving "A and B"; a single
                // item stays as is, and an empty list yields an empty string.
                if ( opList.size () > 1)
                {
                    clear = opList.remove ( opList.size() - 1 );
                }
                
                clearMsg = Joiner.on (", ").join ( opList );
                
                if ( clear != null )
                {
                   clearMsg += ( opList.size() > 1 ? ", " : " " ) + ProfilerMessages.batchEditWiz5ClearAndTxt$ +
                           " " + clear;
                }
                
                // The joined options and either the all text or the count fill the clear template,
                // and the action template then wraps it.
                clearMsg = ProfilerMessages.printf (
                        ProfilerMessages.pluralize ( ProfilerMessages.batchEditWiz5ClearDescTxt$, multiple ), clearMsg, 
                        isall ? ProfilerMessages.batchEditWiz5AllTxt$ : "" + n );
                clearMsg = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, clearMsg);

                msg = clearMsg;
                
            }
            break;

            
        case IMPORT_PROFILE:
            // The count and the source profile's string form fill the template; the ignore-fit and
            // wipe flags each append their own warning line, and wiping also adds the backup
            // warning.
            String profWarning = ProfilerMessages.printf ( ProfilerMessages.pluralize (
                    ProfilerMessages.batchEditWiz5ProfileDesc$, multiple), n, model.getSourceProfile().toString());
            profWarning = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, profWarning);
          
            if (model.isIgnoreFit())
            {
                profWarning += "\n" + ProfilerMessages.batchImportProfileWarn1$ ;
            }    
            
          
            if (model.isWipeProfile()) 
            {
                profWarning += "\n" + ProfilerMessages.batchImportProfileWarn2$;
                profWarning += "\n" + ProfilerMessages.batchEditBackupWarning$;

                
            }
            msg = profWarning;
            break;
            
        // Both branches end with the second fit warning and the backup warning; only the counted
        // branch also adds the first fit warning.
        case LINEAR_FIT:
            if ( model.isAllProfiled())
            {
                String suffix = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$, ProfilerMessages.batchEditWiz5FitDescTxt2$ );
                suffix = suffix  + "\n" + ProfilerMessages.batchEditFitWarning2$ + "\n" +  ProfilerMessages.batchEditBackupWarning$ ;
                msg = suffix; 
            }
            else
            {
                
                String suffix = ProfilerMessages.printf (ProfilerMessages.pluralize (
                        ProfilerMessages.batchEditWiz5FitDescTxt$, multiple), n );
                suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix );
                suffix = suffix + "\n" + ProfilerMessages.batchEditFitWarning1$ + "\n" + ProfilerMessages.batchEditFitWarning2$ + "\n" +  ProfilerMessages.batchEditBackupWarning$ ;
                msg = suffix;
            }
            break;
            
        // Same structure as LINEAR_FIT, using the snap templates and snap warnings.
        case SNAP_COMPOUNDS:
            if (model.isAllProfiled()) 
            {
                String suffix = ProfilerMessages.printf ( 
                        ProfilerMessages.batchEditWiz5ActionDescTxt$, ProfilerMessages.batchSnapWiz5FitDescTxt$ );
                suffix = suffix  + "\n" + ProfilerMessages.batchSnapFitWarning2$ + "\n" +  ProfilerMessages.batchEditBackupWarning$ ;

                msg =  suffix;
            }
            else
            {
                String suffix = ProfilerMessages.printf ( ProfilerMessages.pluralize (
                        ProfilerMessages.batchSnapWiz5FitDescTxt2$, multiple), n );
                suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix);
                suffix = suffix + "\n" + ProfilerMessages.batchSnapFitWarning1$ + "\n" + ProfilerMessages.batchSnapFitWarning2$ + "\n" +  ProfilerMessages.batchEditBackupWarning$ ;
                msg = suffix;
            }
            break;

        case SNAP_SELECTED_COMPOUNDS:
            // Selected compounds are always counted, with no all-profiled branch here, though
            // isall can still make multiple true and force the plural form.
            String suffix = ProfilerMessages.printf ( ProfilerMessages.pluralize (
                    ProfilerMessages.batchSnapWiz5FitDescTxt2$, multiple), n );
            suffix = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix);
            suffix = suffix + "\n" + ProfilerMessages.batchSnapFitWarning1$ + "\n" + ProfilerMessages.batchSnapFitWarning2$ + "\n" +  ProfilerMessages.batchEditBackupWarning$ ;
            msg = suffix;
            break;

        case SNAP_SELECTED_CLUSTERS:
            // Two templates are joined with a space, the first pluralized by the cluster count and
            // the second by the compound count, then filled with nset and n in that order; e.g.
            // nset = 2 and n = 1 give a plural cluster phrase and a singular compound phrase.
            String suffix1 = ProfilerMessages.printf ( ProfilerMessages.pluralize ( ProfilerMessages.batchSnapWiz5SelClustersDescTxt1$, mcset )
                    + " " + ProfilerMessages.pluralize (ProfilerMessages.batchSnapWiz5SelClustersDescTxt2$, multiple), nset, n);
            suffix1 = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, suffix1);
            suffix1 = suffix1 + "\n" + ProfilerMessages.batchSnapFitWarning1$ + "\n" + ProfilerMessages.batchSnapFitWarning2$ + "\n" +  ProfilerMessages.batchEditBackupWarning$ ;
            msg = suffix1;
            break;

        // Cluster lock changes are counted and pluralized by the cluster set alone.
        case UNLOCK_SELECTED_CLUSTERS:
            msg = ProfilerMessages.printf (
                        ProfilerMessages.batchEditWiz5ActionDescTxt$, 
                        ProfilerMessages.printf (ProfilerMessages.pluralize ( 
                                ProfilerMessages.batchEditWiz5TransfUnLockDescTxt$, mcset ), nset ));
            break;

        case LOCK_SELECTED_CLUSTERS:
            msg = ProfilerMessages.printf (
                    ProfilerMessages.batchEditWiz5ActionDescTxt$, 
                    ProfilerMessages.printf (ProfilerMessages.pluralize ( 
                            ProfilerMessages.batchEditWiz5TransfLockDescTxt$, mcset ), nset ));
            break;
            
        // Compound lock changes use the compound count and multiple instead.
        case LOCK_SELECTED_COMPOUNDS:
                msg = ProfilerMessages.printf (
                        ProfilerMessages.batchEditWiz5ActionDescTxt$,
                        ProfilerMessages.printf (ProfilerMessages.pluralize (ProfilerMessages.batchEditWiz5ConcLockDescTxt$, multiple), n ) );
                break;
            
        case UNLOCK_SELECTED_COMPOUNDS:
            msg = ProfilerMessages.printf (
                    ProfilerMessages.batchEditWiz5ActionDescTxt$,
                    ProfilerMessages.printf (ProfilerMessages.pluralize (ProfilerMessages.batchEditWiz5ConcUnLockDescTxt$, multiple), n ) );
            break;
            
            
        // Fixed literal action text; no counts are involved.
        case CSILW_FROM_CLUSTER:
            msg = 
            ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, "fit the CSI from the selected cluster" );
            msg += "\n" +  ProfilerMessages.batchEditBackupWarning$ ;
            break;
            
        case ERETIC_CORRECTION_FACTOR:
            msg = 
            ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, "get the Eretic concentration correction factor from the selected cluster" );
            break;
        
        case AUTOMATIC_PH:
            break;
        case AUTOMATIC_PH_SELECTED_CLUSTERS:
            break;
        case AUTOMATIC_PH_SELECTED_COMPOUNDS:
            break;
            
        case ALIGN_SPECTRA:
            msg = 
            ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, "align spectra using the selected cluster" );
            msg += "\n" +  ProfilerMessages.batchEditBackupWarning$ ;
            break;
            
        // Like the Eretic operation above, this one is excluded from the file lines below, so its
        // text ends with the compound pack notes.
        case UPDATE_CNX_TO_NEWLIB:
            msg = ProfilerMessages.printf ( ProfilerMessages.batchEditWiz5ActionDescTxt$, 
                "update the compounds in cnx profiles according to a new compound library");
            msg += "\nYou must make sure that:";
            msg += "\n 1. The choosen compound pack contains all of the profiled compounds in " + 
                    " all of the chosen cnx files." +
                    "\n 2. For every compound in the source pack there is a corresponding compound in the target pack" + 
                    " according to name of the compound.";
            msg += "\n\n Any compound that is not found in either the source or target compound pack will not" + 
            " be part of the produced profiles.";
            break;
        }

        // These two operations get no file count or finish line. fileCount > 1 selects the plural
        // file template, so 0 or 1 file both use the singular form.
        if ( operation != Operation.ERETIC_CORRECTION_FACTOR && operation != Operation.UPDATE_CNX_TO_NEWLIB)
        {
            int fileCount = model.getCnxFiles().size ();
    
            msg += "\n" + ProfilerMessages.printf ( ProfilerMessages.pluralize ( ProfilerMessages.batchEditWiz5FilesDescTxt$,
                    fileCount > 1 ), fileCount );
    
            String outputMsg = ProfilerMessages.batchEditWiz5FinishDescTxt$;
            // The finish text is appended last, after the file count line.
            msg += "\n" + outputMsg;
        }
        
        // Display message
        summaryText.getChildren ().setAll ( MarkupText.toTexts ( msg ) );
    }
}
