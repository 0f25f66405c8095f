/*
 * Header bar above the compound table with a combo box of meta profile numbers and a toolbar whose
 * actions (info, add, delete, make default) each run a command on the window. The constructor
 * builds the layout, registers listeners on the window's model and then refreshes; dispose removes
 * those listeners. The combo holds values 1..n, one per meta profile, and its value is bound both
 * ways to the model's selectedIndex. A selection change writes the zero-based index back to the
 * settings and reapplies the active compound sets.
 */
package bratenia.ccma.profiler.profile;

import static bratenia.ccma.profiler.ProfilerMessages.*;
import bratenia.ccma.dualist.MessageLevel;

import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector.ChangeEvent;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.controls.menus.ToolbarButton;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.table.ColumnHeaderBar;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCacheListener;
import bratenia.ccma.cache.CompoundCacheListenerAdapter;
import bratenia.ccma.adjust.command.DefaultSwitchCommand;
import bratenia.ccma.adjust.command.ProfileCreationTask;
import bratenia.ccma.adjust.command.ProfileDeleteCommand;
import bratenia.ccma.adjust.command.ProfileInfoCommand;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.g.a.b.quickfilter.QuickFilterManager;
import bratenia.utils.fxthread.FxThread;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;

public final class ProfileChooser
extends ColumnHeaderBar
{
    private final ProfilerWindow                window;

    private ProfileListener                     profileListener;
    private StateListener                       stateListener;
    private CompoundCacheListener               compoundCacheListener;
    private ComboBox<Integer> profileCombo;
    private MnemonicButton                      infoButton = new MnemonicButton();

    public ProfileChooser(ProfilerWindow window)
    {
        super(window, window.getCompoundTable());
        Preconditions.checkNotNull(window);
        this.window = window;
        buildLayout();
        bindListeners();
        // Refreshes once after the layout and listeners exist, so the bar starts in step with the
        // model.
        refresher.invoke();
    }

    @Override
    public void dispose()
    {
        unbindListeners();
        super.dispose();
    }

    @Override
    protected ItemSource<BaseCompound> createSelector(ModuleBase module)
    {
        // The module is cast to ProfilerWindow, so a non-profiler module would fail here.
        return new QuickFilterManager((ProfilerWindow)module);
    }

    @Override
    protected void refreshTitle()
    {
        StatusPanel statusPanel = getTitleLabel();
        OverlaySettings settings = window.getModel();

        boolean emptySelected = settings.getSelectedCompounds().isEmpty();
        MetaProfile metaProfile = settings.getMetaProfile();
        // With no compound selected and a meta profile holding at least one concentration, an info
        // message replaces the inherited title; otherwise the base class writes it.
        boolean updatedConcs = ((emptySelected) && (metaProfile != null) && (metaProfile.countConcs() > 0));
        if (updatedConcs)
        {
            statusPanel.showMessage(cmpTableGeneralUpdatedCompoundsText$, MessageLevel.INFO);
        }
        else
        {
            super.refreshTitle();
        }
    }

    private void bindListeners()
    {
        profileListener = new NoOpProfileListener()
        {
            @Override
            public void onUuidsChanged(Set<UUID> uuids, boolean batch)
            {
                // Refreshes for each change outside a batch; inside a batch, updates are skipped
                // and the single refresh comes from onBatch(false).
                if (!batch)
                {
                    refresher.invoke();
                }
            }

            @Override
            public void onBatch(boolean batch)
            {
                if (!batch)
                {
                    refresher.invoke();
                }
            }
        };

        OverlaySettings settings = window.getModel();
        settings.getOverlayFilter().addListener(false, profileListener);

        // Only a change in the number of meta profiles resizes the combo's item list.
        stateListener = o -> populateProfileList();
        settings.addListener(stateListener, ChangeEvent.METAPROFILES_NUMBER_CHANGED);

        compoundCacheListener = new CompoundCacheListenerAdapter()
        {
            @Override
            public void onCompoundChanged(Compound compound, boolean newAnalyte)
            {
                // Any compound change, new analyte or not, refreshes the bar.
                refresher.invoke();
            }
        };
        window.getModel().getCompoundModel().addListener(compoundCacheListener);
    }

    private void unbindListeners()
    {
        OverlaySettings settings = window.getModel();
        // Removes the three model listeners and clears the handlers set in buildLayout.
        // profileCombo is never null here because the constructor always builds the layout.
        settings.getOverlayFilter().removeListener(profileListener);
        settings.getCompoundModel().removeListener(compoundCacheListener);
        settings.removeListener(stateListener);
        profileCombo.setOnShowing(null);
        profileCombo.setOnAction(null);
        infoButton.setOnAction(null);
    }

    @SuppressWarnings("unchecked")
    private void buildLayout()
    {
        // Raw ComboBox, hence the unchecked suppression on this method.
        profileCombo = new ComboBox();
        Label profileLabel = new Label(" " + profileChooserLabel$ + " ");
        infoButton.setGraphic(new ImageView("/graphics/icons/common/16x16/information.png"));
        // -1 is JavaFX's USE_COMPUTED_SIZE, so the button's minimum width follows its content.
        infoButton.setMinWidth(-1);
        ToolBar profileToolBar = new ToolBar();
        List<Node> profileToolBarItems = profileToolBar.getItems();
        // Each action builds a fresh command bound to the window and hands it to window.execute.
        Action profileInfoAction       = ActionBuilder.builder().text(profileInfoLabel$).graphicFromPath("/graphics/icons/common/16x16/information.png").onAction(event -> window.execute(new ProfileInfoCommand(window))).create();
        Action addProfileAction        = ActionBuilder.builder().text(addProfileToolTipText$).graphicFromPath("/graphics/icons/common/16x16/add.png").onAction(event -> window.execute(new ProfileCreationTask(window))).create();
        Action deleteProfileAction     = ActionBuilder.builder().text(deleteProfileToolTipText$).graphicFromPath("/graphics/icons/common/16x16/remove.png").onAction(event -> window.execute(new ProfileDeleteCommand(window))).create();
        Action makeDefaultProfileAction = ActionBuilder.builder().text(makeDefaultProfileToolTipText$).graphicFromPath("/graphics/icons/common/16x16/ok.png").onAction(event -> window.execute(new DefaultSwitchCommand(window))).create();

        // The delete and make-default actions are disabled only while the first entry is
        // chosen.
        deleteProfileAction.disabledProperty().bind(profileCombo.getSelectionModel().selectedIndexProperty().isEqualTo(0));
        makeDefaultProfileAction.disabledProperty().bind(profileCombo.getSelectionModel().selectedIndexProperty().isEqualTo(0));

        profileToolBarItems.add(new ToolbarButton(profileInfoAction));
        profileToolBarItems.add(new ToolbarButton(addProfileAction));
        profileToolBarItems.add(new ToolbarButton(deleteProfileAction));
        profileToolBarItems.add(new ToolbarButton(makeDefaultProfileAction));

        getChildren().add(profileLabel);
        getChildren().add(profileCombo);
        getChildren().add(profileToolBar);

        // Fills items 1..n before the initial value 1 is set.
        populateProfileList();
        profileCombo.setValue(1);
        profileCombo.setVisibleRowCount(6);
        // Resyncs the items each time the popup opens, in case the profile count changed unseen.
        profileCombo.setOnShowing(event -> populateProfileList());
        // Binding copies the model's selectedIndex into the combo, so the model's value can
        // replace the 1 set above.
        profileCombo.valueProperty().bindBidirectional(window.getModel().selectedIndex);
        profileCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            Integer oldIndex = oldValue;
            Integer newIndex = newValue;
            OverlaySettings overlaySettings = window.getModel();
            Set<UUID> activeCsetUuids = overlaySettings.getActiveCsetUuids();
            // A cleared selection, for example after the items shrink, is undone by restoring the
            // previous value.
            if(newIndex == null)
            {
                profileCombo.setValue(oldIndex);
            }
            else if((newIndex != null) && oldIndex != newIndex)
            {
                // Combo values are 1-based and the settings are zero-based, so choosing 3 selects
                // index 2. The active set UUIDs were read before this call, resolved to sets, and
                // then reapplied on the FX thread, which carries them over to the newly selected
                // profile.
                overlaySettings.setSelectedIndex(newIndex - 1);
                Set<CompoundSet> activeCsetUuidsReversed = window.getCsetListView().resolve(activeCsetUuids);
                FxThread.runNowOrWait(() -> overlaySettings.setActiveCsets(activeCsetUuidsReversed));
                refresher.invoke();
            }
        });
        // The combo is enabled only when activation allows profiler batch edit.
        profileCombo.setDisable(!Activation.getInstance().isProfilerBatchEdit());
    }

    private void populateProfileList()
    {
        // Grow or shrink the combo items so there is one entry per meta profile.
        FxThread.runNowOrWait(() ->
        {
            // Runs on the FX thread and waits. With 5 items and 3 profiles, the last two items are
            // removed; with 2 items and 4 profiles, 3 and 4 are appended.
            int metaProfilesNumber = window.getModel().getMetaProfiles().size();
            int numberOfItems = profileCombo.getItems().size();
            if(metaProfilesNumber != numberOfItems)
            {
                if(metaProfilesNumber  - numberOfItems < 0)
                {
                    for(int i = numberOfItems; i > metaProfilesNumber; i--)
                    {
                        profileCombo.getItems().remove(profileCombo.getItems().size() - 1);
                    }
                }
                else
                {
                    for(int i = numberOfItems + 1; i <= metaProfilesNumber; i++)
                    {
                        profileCombo.getItems().add(i);
                    }
                }
            }
        });
    }
}
