/*
 * Builds the legend category for the selection-lock key. It shows the selected compound and each
 * pinned compound as an entry with its own color control and pin or deselect buttons. It also
 * offers a row of bulk actions (unpin all, default colors, auto color), shown only while the
 * category has more than one child. The constructors register listeners on the selected compounds,
 * on annotation changes and on the visibility of the table's color column. Those listeners call
 * updateButtons or refresh to keep icons, labels and the action row current, and dispose removes
 * them again.
 */
package bratenia.ccma.g.legend;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpProfileListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.core.resources.Images;
import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.ui.action.Action;
import bratenia.ccma.ui.action.ActionBuilder;
import bratenia.ccma.core.ui.legend.LegendCategory;
import bratenia.ccma.legend.LegendEntryBox;
import bratenia.ccma.legend2.LegendContentListener;
import bratenia.ccma.legend2.LegendModel;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.adjust.command.PinAction;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.ccma.profiler.profile.comptable.ComparisonColumn;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.image.Image;

class CompoundCategory extends LegendCategory {
	/**
	 * After unpinning everything through the workspace's command, also clears the selection when
	 * there is a current compound.
	 */
	private final Action unpinAllButton = ActionBuilder.builder()
			.graphicFromPath("/graphics/icons/common/legend/24x24/hide.item.png")
			.text(ProfilerMessages.legendUnpinAllActionName$)
			.onAction((final ActionEvent event) -> {
				getWorkspace().execute(PinAction.unpinAll(getWorkspace()));
				if (getWorkspace().getModel().getCurrentCompound() != null) {
					getWorkspace().getModel().setSelectedCompounds(null);
				}
			}).build();

	private final Image autoColorIcon = Images.load("/graphics/icons/common/legend/24x24/auto.color.png");
	private final Image singleColorIcon = Images
			.load("/graphics/icons/common/legend/24x24/single.color.png");
	/**
	 * Passes !hasPinnedCompounds() as the task's flag: with no colored pinned or selected compound
	 * the flag is true (auto color); once one has its own color the flag is false, and
	 * updateButtons has relabeled this same action as "single color all pinned".
	 */
	private final Action autoColorButton = ActionBuilder.builder().graphic(autoColorIcon)
			.text(ProfilerMessages.legendAutoColorAllCompsActionName$)
			.onAction((final ActionEvent event) -> {
				getWorkspace().execute(
						new RefreshLegendTask(getWorkspace(), !hasPinnedCompounds()));
			}).build();
	/**
	 * Bound to the same key as this category; it holds its own profile and legend listeners, so
	 * dispose must dispose it too.
	 */
	private final Action defaultColorButton = new DefaultColorAction(OverlaySettings.SELECTION_LOCK);

	private final Image pinnedIcon = Images.load(
			"/graphics/icons/profiler/legend/16x16/pinned.png");
	private final Image unpinnedIcon = Images.load(
			"/graphics/icons/profiler/legend/16x16/not.pinned.png");
	private final Action pinButton = ActionBuilder.builder().graphic(pinnedIcon).tooltipText(
			ProfilerMessages.singular(ProfilerMessages.legendPinCompoundToolTipText$))
			.onAction((final ActionEvent event) -> {
				// Flips the current compound's pinned flag through a workspace command: a pinned
				// compound becomes unpinned and an unpinned one pinned.
				final OverlaySettings overlay = getWorkspace().getModel();
				final Compound compound = overlay.getCurrentCompound();
				final Annotations annotations = overlay.getMetaProfile().getAnnotations(
						compound);
				getWorkspace().execute(
						PinAction.setPinned(getWorkspace(), compound,
								!annotations.isPinned()));
			}).build();
	/**
	 * Offered only on the selected-compound entry while that compound is unpinned; createItem and
	 * updateButtons add or remove it accordingly.
	 */
	private final Action deselectButton = ActionBuilder.builder()
			.graphicFromPath("/graphics/icons/common/legend/16x16/hide.item.png").tooltipText(
			ProfilerMessages.legendDeselectCompToolTipText$)
			.onAction((final ActionEvent event) -> {
				getWorkspace().getModel().setSelectedCompounds(null);
			}).build();

	/** Template for comp id button. */
	private final ActionBuilder pinButtonTemplate = ActionBuilder.builder().graphic(pinnedIcon).tooltipText(
			ProfilerMessages.singular(ProfilerMessages.legendPinCompoundToolTipText$));

	// -- Construction -------------------------------------------------------

	CompoundCategory(final ProfilerWindow workspace) {
		// Binds the category to OverlaySettings.SELECTION_LOCK, the key that LegendPane maps to
		// this class.
		super(workspace, ProfilerMessages.legendCompoundCategoryName$, OverlaySettings.SELECTION_LOCK, 5);

		// Runs after super(...), because every listener below reaches the model through
		// getWorkspace, which reads super.getModel().
		registerListeners();
	}

	CompoundCategory(final ProfilerWindow workspace, final String title,
			final Object key, final int position) {
		super(workspace, title, key, position);

		registerListeners();
	}

	// -- Operations ---------------------------------------------------------

	@Override
	public void dispose() {
		// Listeners are removed before the superclass is disposed, and the default color action
		// drops its own listeners as well.
		unregisterListeners();
		defaultColorButton.dispose();

		super.dispose();
	}

	/**
	 * True while the comparison table shows its color column; the color actions are offered only
	 * then.
	 */
	protected final BooleanProperty colorEnabledProperty() {
		// The property is looked up on each call, so registerListeners and unregisterListeners
		// both resolve the column's property here when adding and removing toggleListener.
		return getWorkspace().getCompoundTable().getColumn(ComparisonColumn.COLOR).visibleProperty();
	}

	/** True while the comparison table shows its pinned column. */
	protected final BooleanProperty showPinnedProperty() {
		return getWorkspace().getCompoundTable().getColumn(ComparisonColumn.PINNED).visibleProperty();
	}

	/** Specializes the return type to be more specific. */
	protected ProfilerWindow getWorkspace() {
		// getModel is overridden to return this, so the cast must go through super.getModel() to
		// avoid calling itself.
		return (ProfilerWindow) super.getModel();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected LegendEntryBox createItem(final Object key) {
		final LegendEntryBox item = super.createItem(key);


		final SelectedCompoundBinding locker;

		// Keys are compared by identity: SEL_LINE_ID marks the selected-compound entry, and any
		// other key is cast to PinnedCompoundKey, which throws ClassCastException for a key of
		// another type.
		if (key == OverlaySettings.LineId.SEL_LINE_ID) {
			// Selected compound

			final OverlaySettings overlay = getWorkspace().getModel();
			final Compound compound = overlay.getSelectedCompound();
			// The binding starts on the compound selected now; selectionHandler later retargets it
			// instead of rebuilding the entry.
			locker = new SelectedCompoundBinding(getWorkspace(), getWorkspace().getModel()
					.getSelectedCompound());
			item.getContentNodes().add(pinButton);

			// A pinned selection gets no deselect button; updateButtons re-applies this rule when
			// the pinned flag later changes.
			if (!overlay.getMetaProfile().getAnnotations(compound).isPinned()) {
				item.getContentNodes().add(deselectButton);
			}

		} else {
			// Pinned compound
			locker = new SelectedCompoundBinding(getWorkspace(), ((PinnedCompoundKey) key).getCompound());
			// Each pinned entry gets its own button built from the template, capturing its key,
			// and pressing it unpins only that compound.
			item.getContentNodes().add(pinButtonTemplate.onAction((final ActionEvent event) -> {
				getWorkspace().execute(PinAction.setPinned(getWorkspace(), ((PinnedCompoundKey) key).getCompound(), false));
			}).build());
		}

		// When the color control is replaced, the listener disposes the old binding and removes
		// itself, so each binding is disposed once and the listener does not outlive it.
		item.colorProperty().set(locker);
		item.colorProperty().addListener(new ChangeListener<ColorPickerButton>() {
			@Override
			public void changed(final ObservableValue<? extends ColorPickerButton> observable,
					final ColorPickerButton oldButton, final ColorPickerButton newButton) {
				assert oldButton == locker;
				locker.dispose();
				item.colorProperty().removeListener(this);
			}
		});

		// Brings pin icon, tooltip and the auto-color label in line with the entry just built.
		updateButtons();
		return item;
	}

	@Override
	protected void refresh() {
		super.refresh();

		final LegendModel legend = getWorkspace().getModel().getLegend();

		// With no children the items are left untouched; with one child they are cleared; with,
		// say, three children they are rebuilt as default color, auto color (only while the color
		// column shows) and unpin all.
		if (legend.hasChildren(getKey())) {
			final int count = legend.getChildren(getKey()).size();

			// Only add the control items if we actually have items.
			if (count > 1 ? true : false) {
				getItems().clear();
				if (colorEnabledProperty().get()) {
					getItems().add(defaultColorButton);
					getItems().add(autoColorButton);
				}
				getItems().add(unpinAllButton);
				updateButtons();
			} else {
				getItems().clear();
			}
		}
	}

	// -- Callbacks ----------------------------------------------------------

	/** Updates the model of the 'select compound' category. */
	private StateListener selectionHandler;
	private ProfileListener selectionListener;
	private ChangeListener<Boolean> toggleListener;

	private void registerListeners() {
		final OverlaySettings overlay = getWorkspace().getModel();

		// Fires on SELECTED_COMPOUNDS_PR changes and does nothing while the selected entry is
		// absent or nothing is selected.
		selectionHandler = mode -> {
			final LegendEntryBox selCategory = findItem(OverlaySettings.LineId.SEL_LINE_ID);
			final Compound compound = overlay.getSelectedCompound();

			if ((selCategory != null) && (compound != null)) {
				// The color control is retargeted only if it is still a SelectedCompoundBinding,
				// since createItem's listener may have replaced it.
				if (selCategory.colorProperty().get() instanceof SelectedCompoundBinding) {// sanity check
					final SelectedCompoundBinding button = (SelectedCompoundBinding) selCategory.colorProperty().get();
					button.selectedCompoundProperty().set(compound);
				}

				updateButtons();
			}

		};
		overlay.addStateListener(selectionHandler, OverlaySettings.SettingKey.SELECTED_COMPOUNDS_PR);

		selectionListener = new NoOpProfileListener() {

			@Override
			public void onAnnChanged(final Compound key, final Annotations oldAnnotations,
					final Annotations newAnnotations, final boolean batchNext) {
				// While batchNext is true, updates are skipped so a batch triggers one
				// updateButtons call at its end.
				if (!batchNext) {
					updateButtons();
				}
			}

			@Override
			public void onBatch(final boolean batchNext) {
				if (!batchNext) {
					updateButtons();
				}
			}
		};
		getWorkspace().getModel().getOverlayFilter().addProfileListener(false, selectionListener);

		// Toggling the color column rebuilds the action row, adding or dropping the two color
		// actions.
		toggleListener = (observable, oldValue, newValue) -> {
			refresh();
		};
		colorEnabledProperty().addListener(toggleListener);
	}

	private void unregisterListeners() {
		// Removes the exact instances stored by registerListeners, so it must run after it and
		// only once.
		getWorkspace().getModel().removeStateListener(selectionHandler);
		getWorkspace().getModel().getOverlayFilter().removeProfileListener(selectionListener);
		colorEnabledProperty().removeListener(toggleListener);
	}

	/**
	 * True when at least one pinned or selected compound has a color of its own, as auto-coloring
	 * gives them; a null profile gives false.
	 */
	private boolean hasPinnedCompounds() {
		// Stops at the first match: for a pinned compound without a color plus a selected compound
		// with one, the loop reaches the selected one and returns true.
		boolean pinned = false;
		final Compound selected = getWorkspace().getModel().getSelectedCompound();
		final MetaProfile profile = getWorkspace().getModel().getMetaProfile();

		if (profile != null) {
			final Map<Compound, Annotations> map = profile.getAnnotationMap();

			for (final Compound compound : map.keySet()) {
				final Annotations annotations = map.get(compound);
				boolean isSelected = compound.equals(selected);

				if (annotations.isPinned() || isSelected) {
					if (annotations.hasColor()) {
						pinned = true;
						break;
					}
				}
			}
		}
		return pinned;
	}

	/** Updates the pin, deselect and color buttons to match the current compounds. */
	private void updateButtons() {
		final OverlaySettings overlay = getWorkspace().getModel();
		final Compound compound = overlay.getSelectedCompound();

		if (compound != null) {
			final Annotations annotations = overlay.getMetaProfile()
					.getAnnotations(compound);
			// The icon shows the current pinned state, while pluralize receives !isPinned() to
			// choose the tooltip wording.
			pinButton.setGraphic(annotations.isPinned() ? pinnedIcon : unpinnedIcon);
			pinButton.getTooltip().setText(
					ProfilerMessages.pluralize(ProfilerMessages.legendPinCompoundToolTipText$,
							!annotations.isPinned()));

			final LegendEntryBox category = findItem(OverlaySettings.LineId.SEL_LINE_ID);

			if (category != null) {
				final List<Action> list = category.getContentNodes();

				// The contains check keeps a second deselect button from being added when this
				// runs repeatedly.
				if (annotations.isPinned()) {
					list.remove(deselectButton);
				} else {
					if (!list.contains(deselectButton)) {
						list.add(deselectButton);
					}
				}
			}
		}

		final boolean hasPinned = hasPinnedCompounds();

		// Swaps the auto-color action's icon and text so its label matches the flag that its
		// handler passes to RefreshLegendTask.
		if (hasPinned) {
			autoColorButton.setGraphic(singleColorIcon);
			autoColorButton
			.setText(ProfilerMessages.legendSingleColorAllPinnedActionName$);
		} else {
			autoColorButton.setGraphic(autoColorIcon);
			autoColorButton.setText(ProfilerMessages.legendAutoColorAllCompsActionName$);
		}
	}

	@Override
	protected ProfilerWindow getModel() {
		return getWorkspace();
	}

	/**
	 * Action that gives the compounds of a legend key their default color back by clearing the
	 * colors of their own. It is disabled while none of them has
	 * a color of its own.
	 */
	protected class DefaultColorAction extends Action {
		/**
		 * The legend key whose children this action inspects and recolors; the constructor rejects
		 * null.
		 */
		private final Object key;
		private ProfileListener profileListener;
		private LegendContentListener contentListener;

		DefaultColorAction(final Object key) {
			Preconditions.checkNotNull(key);
			this.key = key;

			setText(ProfilerMessages.legendDefaultColorAllCompsActionName$);
			setGraphic(singleColorIcon);
			// Runs RefreshLegendTask for this key with false as its flag.
			addActionHandler(event -> getWorkspace().execute(new RefreshLegendTask(getWorkspace(), false, key)));

			profileListener = new NoOpProfileListener() {
				@Override
				public void onAnnChanged(final Compound compound, final Annotations oldAnnotations,
						final Annotations newAnnotations, final boolean batchNext) {
					if (!batchNext) {
						updateState();
					}
				}

				@Override
				public void onBatch(final boolean batchNext) {
					if (!batchNext) {
						updateState();
					}
				}
			};
			// Any annotation change, or a change in the key's legend children, re-evaluates
			// whether the action is enabled.
			getWorkspace().getModel().getOverlayFilter().registerListener(false, profileListener);
			contentListener = parent -> updateState();
			getWorkspace().getModel().getLegend().addContentListener(key, contentListener);
			// Sets the initial enabled state, since the listeners only react to later changes.
			updateState();
		}

		@Override
		public void dispose() {
			super.dispose();
			// Unregisters the listeners that the constructor added.
			getWorkspace().getModel().getOverlayFilter().unregisterListener(profileListener);
			getWorkspace().getModel().getLegend().removeContentListener(contentListener);
		}

		private void updateState() {
			final OverlaySettings overlay = getWorkspace().getModel();
			final MetaProfile profile = overlay.getMetaProfile();
			final LegendModel legend = overlay.getLegend();
			boolean ownColor = false;

			// Without a profile or children the action stays disabled; otherwise the first child
			// whose compound resolves and has its own color enables it, and children for which
			// compoundOf returns null are skipped.
			if (profile != null && legend.hasChildren(key)) {
				for (final Object child : legend.getChildren(key)) {
					final Compound compound = RefreshLegendTask.compoundOf(overlay, child);
					if (compound != null && profile.getAnnotations(compound).hasColor()) {
						ownColor = true;
						break;
					}
				}
			}
			setDisabled(!ownColor);
		}
	}
}
