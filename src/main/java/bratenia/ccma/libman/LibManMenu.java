/*
 * Builds the Library Manager's sidebar actions and keeps their enabled state in step with the
 * compound selection, the active compound set and the library database. Each action's handler
 * passes a task or command to the owner's runTask, and it reads the model at the moment the action
 * fires, not when the action is built. onStateChanged first works out shared flags: whether the
 * selected compounds are in the library, and whether the current set has any keys in it. It then
 * hands these to grouped update methods that enable or disable each action. A launcher listener
 * re-runs it when the CUSTOMIZER or REFEDITOR module starts or stops, and a model listener re-runs
 * it on the CAN_UPDATE_COMPOUNDS change; dispose unregisters both listeners.
 */
package bratenia.ccma.libman;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.application.launcher.ModuleListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.libman.actions.compounds.OpenCompoundsTask;
import bratenia.ccma.libman.actions.compounds.LaunchCompoundTask;
import bratenia.ccma.libman.ui.task.SelectAllCompoundsTask;
import bratenia.ccma.libman.ui.task.ExitTask;
import bratenia.ccma.libman.actions.compounds.sets.LoadCompoundFilesCommand;
import bratenia.ccma.libman.actions.compounds.sets.NewCompoundSetCommand;
import bratenia.ccma.libman.commands.library.compoundset.RenameCompoundSetCommand;
import bratenia.ccma.libman.actions.compounds.sets.SmartCompoundCommand;
import bratenia.ccma.app.library.compound.AddCompoundsTask;
import bratenia.ccma.app.library.compound.CompoundExportTask;
import bratenia.ccma.app.library.compound.RemoveCompsAction;
import bratenia.ccma.libman.ui.task.compound.UpdateReferenceCompoundsTask;
import bratenia.ccma.d.b.a.packfile.PackfileImportTask;
import bratenia.ccma.libman.ui.task.database.FingerprintPackTask;
import bratenia.ccma.libman.ui.task.database.BreakDatabaseTask;
import bratenia.ccma.libman.ui.task.database.RestartDatabaseTask;
import bratenia.ccma.d.b.a.packfile.ValidateLibraryTask;
import bratenia.ccma.device.ItemLibrary;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.sidebar.SidebarManager;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.common.ui.dialog.columns.ChangeColumnsAction;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Sets;

import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Manages the state of the menu when entering the Library Manager
 */
public final class LibManMenu extends SidebarManager
   {  
      /**
       * Null until the constructor assigns it, after super(owner) has returned. Every action
       * lambda below reads this field when it fires, not when it is built, so a handler sees the
       * module that was set in the constructor.
       */
      private LibmanModule owner = null;
        
      /** Creates a new smart compound set editor */
      public final Action newSmartCompoundSetAction = ActionBuilder.builder()
         .text(LibManMessages.newSmartCSActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/new.smart.compoundset.png")
         .acceleratorFromText(LibManMessages.newSmartCSActionHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(SmartCompoundCommand.newSmartCompound(owner)))
      .create();
      
      /** Edits the active smart compound set */
      public final Action editSmartCompoundSetAction = ActionBuilder.builder()
         .text(LibManMessages.editSmartCSActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/edit.smart.compoundset.png")
         .acceleratorFromText(LibManMessages.editSmartCSActionHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(SmartCompoundCommand.editSmartCompound(owner, owner.getModel().getCompoundSetType())))
      .create();
    
      /** Creates a new compound set manually */
      public final Action newCompoundSetAction = ActionBuilder.builder()
         .text(LibManMessages.newCSActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/new.compoundset.png")
         .acceleratorFromText(LibManMessages.newCSHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> {
            // The current selection is taken at click time and becomes the starting members of the
            // new set.
            Set<Compound> initialContent = owner.getModel().getSelectedCompounds();
            // A selection of fewer than two compounds is dropped in favour of a fresh empty set.
            // For example, one selected compound gives an empty new set, while two selected
            // compounds are both passed on.
            if (initialContent.size() < 2)
               initialContent = Sets.newHashSet();
            // The only difference from newCompoundSetFromSelectionAction is this two-compound
            // threshold; that action always passes the selection unchanged.
            owner.runTask(NewCompoundSetCommand.create(owner, initialContent));
         })
      .create();
      /**
       * Builds a new set from loaded compound files instead of the selection. It has no
       * accelerator, and updateCompoundSetActions enables it on the same condition as
       * newCompoundSetAction.
       */
      public final Action newCompoundSetFromProfileAction = ActionBuilder.builder()
          .text(LibManMessages.newCSFromProfileName$)
          .graphicFromPath("/graphics/icons/libman/24x24/new.compoundset.png")
          .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new LoadCompoundFilesCommand(owner)))
       .create();     
      /** Renames a compound set manually */
      public final Action renameCompoundSetAction = ActionBuilder.builder()
         .text(LibManMessages.startRenameCSActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/rename.compoundset.png")
         .acceleratorFromText(LibManMessages.startRenameCSHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new RenameCompoundSetCommand(owner, owner.getModel().getCompoundSetType())))
      .create();
     
      /** Deletes a compound set from the database */
      public final Action deleteCompoundSetAction = ActionBuilder.builder()
         .text(LibManMessages.removeCompSetActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/delete.compoundset.png")
         .acceleratorFromText(LibManMessages.removeSelectedActionHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(RemoveCompsAction.forPack(owner, (CompoundSet)null)))
      .create();
     
      /** Sends the selected compounds to the Compound Builder module */
      public final Action sendToCompoundBuilderAction = ActionBuilder.builder()
         .text(LibManMessages.sendToCompoundBuilderActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/send.to.compound.builder.png")
         .acceleratorFromText(LibManMessages.sendToCompoundBuilderActionHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new OpenCompoundsTask(owner, owner.getModel().getSelectedCompounds())))
      .create();
      
      /** Closes the library manager */
      public final Action exitAction = ActionBuilder.builder()
         .text(LibManMessages.exitLibManActionName$)
         .graphicFromPath("/graphics/icons/common/24x24/exit.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new ExitTask(owner)))
      .create();
    
      /** Action to select all compounds */
      public final Action selectAllAction = ActionBuilder.builder()
         .text(LibManMessages.selectAllActionName$)
         .graphicFromPath("/graphics/icons/common/24x24/select.all.png")
         .acceleratorFromText(LibManMessages.selectAllActionHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new SelectAllCompoundsTask(owner)))
      .create();
           
      /** Action to change the compound table columns */
      public final Action changeColumnsAction = ActionBuilder.builder()
         .text(CommonMessages.changeCompoundTableColumnsActionName$)
         .graphicFromPath("/graphics/icons/common/comptable/24x24/change.columns.png")
         .onAction((EventHandler<ActionEvent>) event -> {
            // Passes the owner's compound table view to the column dialog.
            owner.runTask(new ChangeColumnsAction(owner, owner.getCompoundTableView()));
         })
      .create();
      
      /** Action that adds compounds to a compound pack */
      public final Action addCompoundsAction = ActionBuilder.builder()
         .text(LibManMessages.addCompsActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/add.compounds.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new AddCompoundsTask(owner)))
      .create();
      
      /** Action that updates reference compounds from a compound pack */
      public final Action updateReferenceCompoundsAction = ActionBuilder.builder()
         .text(LibManMessages.updateRefCompsActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/update.compounds.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new UpdateReferenceCompoundsTask(owner)))
      .create();
    
      /** Removes compounds from a compound pack */
      public final Action removeCompoundsAction = ActionBuilder.builder()
         .text(LibManMessages.removeSelectedActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/remove.selected.compounds.png")
         .acceleratorFromText(LibManMessages.removeSelectedActionHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(RemoveCompsAction.forComps(owner, owner.getModel().getSelectedKeys())))
      .create();
     
      /** Action that creates a new compound set from the selection */
      public final Action newCompoundSetFromSelectionAction = ActionBuilder.builder()
         .text(LibManMessages.newCSActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/new.compoundset.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(NewCompoundSetCommand.create(owner, owner.getModel().getSelectedCompounds())))
      .create();
      
      /** Exports the selected compounds as a compound pack */
      public final Action exportPackAction = ActionBuilder.builder()
         .text(LibManMessages.exportCompPackActionName$)
         .graphicFromPath("/graphics/icons/common/24x24/export.compound.pack.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(CompoundExportTask.create(owner, true, false)))
      .create();
      
      /** Exports the selected compounds as separate files */
      public final Action exportFilesAction = ActionBuilder.builder()
         .text(LibManMessages.exportCompFilesActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/export.compounds.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(CompoundExportTask.create(owner, false, false)))
      .create();
      
      /** Opens the Reference Compound Editor */
      public final Action showRefEditorAction = ActionBuilder.builder()
         .text(LibManMessages.printf(LibManMessages.showRefEditorActonName$, ModuleId.REFEDITOR.getModuleName()))
         .graphicFromPath("/graphics/icons/libman/24x24/refeditor.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new LaunchCompoundTask()))
      .create();
     
      /**
       * The debug actions from here on use literal English text rather than LibManMessages
       * entries. updateDebugActions enables them purely on the model's isEnabled flag.
       */
      public final Action validateDatabaseAction = ActionBuilder.builder()
          .text("Validate Library Database")
          .graphicFromPath("/graphics/icons/common/24x24/debug.red.png")
          .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new ValidateLibraryTask(owner)))
       .create();
     
      /**
       * Runs RestartDatabaseTask against the owning module; it is enabled under the same single
       * condition as the other debug actions.
       */
      public final Action restartDatabaseAction = ActionBuilder.builder()
          .text("Restart Library Database")
          .graphicFromPath("/graphics/icons/common/24x24/debug.green.png")
          .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new RestartDatabaseTask(owner)))
       .create();
     
      /**
       * Runs BreakDatabaseTask against the owning module; it is grouped with the debug actions for
       * its enabled state.
       */
      public final Action breakDatabaseAction = ActionBuilder.builder()
          .text("Break Library Database")
          .graphicFromPath("/graphics/icons/common/24x24/debug.yellow.png")
          .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new BreakDatabaseTask(owner)))
       .create();
      
      /**
       * Runs FingerprintPackTask. Its icon comes from the libman folder, but it is still enabled
       * through updateDebugActions.
       */
      public final Action fingerprintPackAction = ActionBuilder.builder()
          .text("Fingerprint Compound Pack")
          .graphicFromPath("/graphics/icons/libman/24x24/fingerprint.png")
          .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new FingerprintPackTask(owner)))
       .create();
      
      /**
       * Imports a pack file through PackfileImportTask. It shares the green debug icon with
       * restartDatabaseAction and is enabled by updateDebugActions.
       */
      public final Action createReferencePackAction = ActionBuilder.builder()
         .text("Create Reference Compound Pack")
         .graphicFromPath("/graphics/icons/common/24x24/debug.green.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(new PackfileImportTask(owner)))
      .create();
      
      /** Exports the selected compounds as a compound pack */
      public final Action exportReferencePackAction = ActionBuilder.builder()
         .text(LibManMessages.exportCompPackActionName$)
         .graphicFromPath("/graphics/icons/common/24x24/export.compound.pack.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(CompoundExportTask.createForAll(owner, true, false)))
      .create();
      
      /** Exports the selected compounds as separate files */
      public final Action exportReferenceFilesAction = ActionBuilder.builder()
         .text(LibManMessages.exportCompFilesActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/export.compounds.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(CompoundExportTask.createForAll(owner, false, false)))
      .create();
      
      /** Removes compounds from a compound pack */
      public final Action removeCompoundsFromPackAction = ActionBuilder.builder()
          .text(LibManMessages.removeSelectedActionName$)
          .graphicFromPath("/graphics/icons/libman/24x24/remove.selected.compounds.png")
          .acceleratorFromText(LibManMessages.removeSelectedActionHotKey$)
          .onAction((EventHandler<ActionEvent>) event -> owner.runTask(RemoveCompsAction.forSelection(owner)))
       .create();
      
      /** Removes compounds from a compound pack */
      public final Action removeCompoundsFromSetAction = ActionBuilder.builder()
         .text(LibManMessages.removeSelectedActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/remove.selected.compounds.png")
         .acceleratorFromText(LibManMessages.removeSelectedActionHotKey$)
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(RemoveCompsAction.forPack(owner, CompoundSet.ALL)))
      .create();
      /** Exports the selected compounds as a compound pack */
      public final Action exportPackWithRefsAction = ActionBuilder.builder()
         .text(LibManMessages.exportCompPackActionName$)
         .graphicFromPath("/graphics/icons/common/24x24/export.compound.pack.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(CompoundExportTask.create(owner, true, true)))
      .create();
      
      /** Exports the selected compounds as separate files */
      public final Action exportFilesWithRefsAction = ActionBuilder.builder()
         .text(LibManMessages.exportCompFilesActionName$)
         .graphicFromPath("/graphics/icons/libman/24x24/export.compounds.png")
         .onAction((EventHandler<ActionEvent>) event -> owner.runTask(CompoundExportTask.create(owner, false, true)))
      .create();
      
      /**
       * Kept so that removeListeners can pass the same instance to the launcher service that
       * addListeners registered.
       */
      private ModuleListener moduleListener;
      /**
       * Kept for the same reason as moduleListener: the model's removeListener needs the exact
       * lambda that was added.
       */
      private StateListener compoundsListener;

      /**
       * Package-private, so the menu is created from code in this package. The owner serves both
       * as the superclass argument and as the target of every action.
       */
      LibManMenu(LibmanModule owner)
         {
            // Java runs the action field initializers after this call returns, so all actions
            // exist before owner is assigned and before the listeners are added.
            super(owner);
            // Must precede addListeners, because that method calls owner.getModel().
            this.owner = owner;
            addListeners();
         }
      
      /**
       * Listeners are removed before the superclass is disposed. This means neither the launcher
       * nor the model can call onStateChanged on a menu that is partly torn down.
       */
      @Override
      public void dispose()
      {
         removeListeners();
         super.dispose();
      }

        private void addListeners()
        {
            // This registers a listener that will detect when another module is created.  This is the
            // mechanism for recognizing when the Reference Compound Editor has been launched
            moduleListener = new ModuleListener()
            {   
                @Override
                public void onModuleStopped(ModuleId module)
                {
                    // Starting or stopping either module changes what canLaunch returns for
                    // CUSTOMIZER and REFEDITOR. Those values gate sendToCompoundBuilderAction and
                    // showRefEditorAction, so the action states are recomputed. Stops of other
                    // modules are ignored.
                    if(module == ModuleId.CUSTOMIZER || module == ModuleId.REFEDITOR)
                    onStateChanged();
                    
                }
                
                @Override
                public void onModuleStarted(ModuleId module)
                {
                    // Same filter as onModuleStopped: only these two modules affect action state
                    // here.
                    if(module == ModuleId.CUSTOMIZER || module == ModuleId.REFEDITOR)
                    onStateChanged();
                }
            };
            // Registered with the launcher singleton. It stays registered until dispose calls
            // removeListeners, so dispose is needed to release the menu from the service.
            LauncherService.getInstance().addListener(moduleListener);
            
            // The state argument is ignored; onStateChanged reads everything it needs back from
            // the model.
            compoundsListener = (state) -> onStateChanged();
            // Subscribed only to the CAN_UPDATE_COMPOUNDS change kind. This keeps
            // updateReferenceCompoundsAction, which tests getCanUpdateCompounds, current.
            owner.getModel().addListener(compoundsListener, CompoundSelectionState.Change.CAN_UPDATE_COMPOUNDS);
        }
      
        /**
         * Removes both listeners added in addListeners.
         */
        private void removeListeners() 
        {
            // Unregisters the same instance that was stored in addListeners.
            LauncherService.getInstance().removeListener(moduleListener);
            // The model's removeListener takes the listener alone, with no change kind, unlike
            // addListener.
            owner.getModel().removeListener(compoundsListener);
        }
      
      /**
       * Recomputes every action's enabled state from scratch each time; no flag is carried over
       * between calls. The thread check comes before any action is touched, and the superclass
       * update runs before this class's updates.
       */
      @Override
      protected void onStateChanged()
      {
         FxThread.assertThread(true);
         super.onStateChanged();
         CompoundSelectionState state = owner.getModel();
         Set<Compound> selectedComps = state.getSelectedCompounds();
         CompoundSet compounds = state.getCompoundSetType();
         ItemLibrary library = LibraryDatabase.getCompounds();
         // These two flags together classify the selection: all in the library, none in it, mixed,
         // or empty (both stay false).
         boolean selectedNotInDb = false;
         boolean selectedInDb = false;
         // Each selected compound is looked up in the library's keys. For example, a selection of
         // three compounds where the first is in the library and the second is not sets both
         // flags, and the loop then breaks.
         for(Compound compound:selectedComps)
         {
             if(library.containsKey(compound))
                 selectedInDb = true;
             else
                 selectedNotInDb = true;
             // Once both flags are true, no later compound can change them, so the loop stops
             // early.
             if (selectedNotInDb && selectedInDb)
                 break;
         }
         // True only for a non-empty selection that has no compound in the library. An empty
         // selection or a mixed one gives false, so neither of those disables the selection export
         // actions.
         boolean selectionOk = selectedNotInDb && !selectedInDb;
         // The current set's keys that the library holds. Both derived flags below are based on
         // this result.
         Set<Compound> compoundsInDatabase = library.findKeys(compounds, false);
         // True only when the library holds none of the set's keys and the set's own member
         // collection is also empty. A set that has members, none of them in the library, gives
         // false here but true for compinDbIsEmpty.
         boolean compInDbIsEmptyandDoesntContainAllcompounds = compoundsInDatabase.isEmpty() && compounds.getMembers().isEmpty();
         // Because the flag above requires this one, any test of !compinDbIsEmpty already implies
         // the negation of the combined flag.
         boolean compinDbIsEmpty = compoundsInDatabase.isEmpty();
         // Receives selectedNotInDb, which is true as soon as one selected compound is missing
         // from the library.
         updateCompoundSetActions(selectedNotInDb);
         updateSelectionActions(compInDbIsEmptyandDoesntContainAllcompounds);
         updatePackActions(selectionOk,compInDbIsEmptyandDoesntContainAllcompounds,compinDbIsEmpty);
         updateRefEditorAction();
         updateDebugActions();
         updateExportActions(compInDbIsEmptyandDoesntContainAllcompounds, compinDbIsEmpty);
      }
      
      /**
       * Gates the set-management and send actions. Each is enabled only while the model's
       * isEnabled is true, plus any set- or selection-specific conditions.
       */
      private void updateCompoundSetActions(boolean selectedNotInDb)
      {
         CompoundSelectionState state = owner.getModel();

         CompoundSet compounds = state.getCompoundSetType();
         Set<Compound> selection = state.getSelectedCompounds();
         boolean enabled = state.isEnabled();
         // Whether the set is negated decides if rename is offered.
         boolean isSyntheticSet = compounds.isNegated();
         boolean isSmartCompoundSet = compounds instanceof SmartCompoundSet;
         boolean hasSelection = !selection.isEmpty();
         boolean compoundBuilderAvailable = LauncherService.getInstance().canLaunch(ModuleId.CUSTOMIZER);

         newCompoundSetAction.setEnabled(enabled);
         newCompoundSetFromProfileAction.setEnabled(enabled);
         newSmartCompoundSetAction.setEnabled(enabled);
         // A smart set can be edited only while its UUID is still found among the stored compound
         // sets.
         editSmartCompoundSetAction.setEnabled(enabled && isSmartCompoundSet && 
            LibraryDatabase.getCompoundSets().containsId(compounds.getUuid()));
         renameCompoundSetAction.setEnabled(enabled && isSyntheticSet);
         // Reference comparison: delete is offered for any set object except CompoundSet.ALL
         // itself.
         deleteCompoundSetAction.setEnabled(enabled && compounds != CompoundSet.ALL);
         // Sending needs a non-empty selection in which every compound is in the library, and the
         // CUSTOMIZER module must be launchable. One unknown compound disables the action.
         sendToCompoundBuilderAction.setEnabled(enabled && hasSelection && compoundBuilderAvailable && !selectedNotInDb);
         exitAction.setEnabled(enabled);
      }
      
      /**
       * The flag is onStateChanged's combined test: no library keys for the set and no members.
       */
      private void updateSelectionActions(boolean isEmptyandNotAll)
      {
         CompoundSelectionState state = owner.getModel();

         boolean enabled = state.isEnabled();

         // Select-all is disabled only when the current set has neither library keys nor members.
         // Otherwise it follows isEnabled.
         selectAllAction.setEnabled(enabled && !isEmptyandNotAll);
         changeColumnsAction.setEnabled(enabled);
      }
      
      /**
       * The flags come from onStateChanged, so this method does not repeat the library scan.
       */
      private void updatePackActions(boolean selectionOk, boolean compInDbIsEmptyandDoesntContainAllcompounds, boolean compinDbIsEmpty)
      {
         CompoundSelectionState state = owner.getModel();
         
         CompoundSet compounds = state.getCompoundSetType();
         Set<Compound> selection = state.getSelectedCompounds();
         boolean enabled = state.isEnabled();
         boolean hasSelection = !selection.isEmpty();
         // A set with a null description counts as a reference set here. The selection export
         // actions require this.
         boolean isReferenceSet = compounds.getDescription() == null;
         
         addCompoundsAction.setEnabled(enabled);
         // Kept current by the CAN_UPDATE_COMPOUNDS listener registered in addListeners.
         updateReferenceCompoundsAction.setEnabled(enabled && state.getCanUpdateCompounds());
         newCompoundSetFromSelectionAction.setEnabled(enabled && hasSelection);
         removeCompoundsAction.setEnabled(enabled && hasSelection);
         // Needs a reference set, at least one of its keys in the library, and a selection that is
         // not entirely outside the library. For example, an empty selection on such a set enables
         // it, while two selected compounds that are both unknown disable it.
         exportPackAction.setEnabled(enabled && isReferenceSet && !selectionOk && !compInDbIsEmptyandDoesntContainAllcompounds && !compinDbIsEmpty);
         // Same condition as exportPackAction, so the two export actions are always enabled
         // together.
         exportFilesAction.setEnabled(enabled && isReferenceSet && !selectionOk && !compInDbIsEmptyandDoesntContainAllcompounds && !compinDbIsEmpty);
      }
      
      /**
       * Recomputed on each state change, because the module listener triggers a refresh when
       * REFEDITOR starts or stops.
       */
      private void updateRefEditorAction()
      {
         CompoundSelectionState state = owner.getModel();
         boolean refEditorAvailable = LauncherService.getInstance().canLaunch(ModuleId.REFEDITOR);
         showRefEditorAction.setEnabled(state.isEnabled() && refEditorAvailable);
      }
      
      /**
       * All five debug actions depend only on the model's isEnabled flag.
       */
      private void updateDebugActions()
      {
         boolean enabled = owner.getModel().isEnabled();
         validateDatabaseAction.setEnabled(enabled);
         restartDatabaseAction.setEnabled(enabled);
         breakDatabaseAction.setEnabled(enabled);
         fingerprintPackAction.setEnabled(enabled);
         createReferencePackAction.setEnabled(enabled);
      }
      
      /**
       * Handles the actions that act on the whole set rather than on the selection.
       */
      private void updateExportActions(boolean compInDbIsEmptyandDoesntContainAllcompounds, boolean compinDbIsEmpty)
      {
         CompoundSelectionState state = owner.getModel();
         CompoundSet compounds = state.getCompoundSetType();
         boolean enabled = state.isEnabled();
         // Unlike exportPackAction, this ignores the selection and the description check. It needs
         // only isEnabled and at least one of the set's keys in the library.
         exportReferencePackAction.setEnabled(enabled && !compInDbIsEmptyandDoesntContainAllcompounds && !compinDbIsEmpty);
         exportReferenceFilesAction.setEnabled(enabled && !compInDbIsEmptyandDoesntContainAllcompounds && !compinDbIsEmpty);
         // Depends on isEnabled alone, with no selection check.
         removeCompoundsFromPackAction.setEnabled(enabled);
         // Enabled only while the current set is CompoundSet.ALL, which is also the set this
         // action passes to RemoveCompsAction.forPack.
         removeCompoundsFromSetAction.setEnabled(enabled && (compounds == CompoundSet.ALL));
      }
   }
