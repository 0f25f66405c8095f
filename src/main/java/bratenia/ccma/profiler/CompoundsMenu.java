package bratenia.ccma.profiler;

import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.controls.menus.DisableableMenu;
import bratenia.ccma.table.ContextMenuBase;
import bratenia.utils.OperatingSystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/** The Compounds top-level menu. */
public final class CompoundsMenu extends ContextMenuBase {
	
	/** Autofit command. */
	private final ActionMenuItem fitItem;
	
	/** Add star command. */
	private final ActionMenuItem copyItem;
	
	/** Add concentration lock command. */
	private final ActionMenuItem deleteItem;
	
	/** Add peak annotation command. */
	private final ActionMenuItem exportItem;
	
	/** Add transformation lock command. */
	private final ActionMenuItem hideItem;
	
	/** Add pin command. */
	private final ActionMenuItem showItem;

	/** Scale concentration command. */
	private final ActionMenuItem zoomItem;

	/** Configure cluster limits command. */
	private final ActionMenuItem resetItem;

	/** Choose color command. */
	private final ActionMenuItem chooseItem;

	/** Clear Fit Data command. */
	private final ActionMenuItem selectItem;

	/** Clear Comp Colors command. */
	private final ActionMenuItem unselectItem;

	/** Unstar command. */
	private final ActionMenuItem invertItem;
	
	/** Clear concentrations command. */
	private final ActionMenuItem clearCompItem;
	
	/** Compounds fit menu. */
	private final DisableableMenu fitMenu;
	
	/** Quick fit command. */
	private final ActionMenuItem fitSelectedItem;
	
	/** Fit concentrations command. */
	private final ActionMenuItem fitAllItem;
	
	/** Compounds snap menu. */
	private final DisableableMenu snapMenu;
	
	/** Snap selected command. */
	private final ActionMenuItem snapSelectedItem;
	
	/** Snap all command. */
	private final ActionMenuItem snapAllItem;
	
	/** Compounds Clear menu. */
	private final DisableableMenu clearMenu;
	
	/** Compounds Apply Color menu. */
	private final ApplyColorMenu colorMenu;	

	/** Clear peak annotations command. */
	private final ActionMenuItem removeItem;

	/** Unpin command. */
	private final ActionMenuItem dropItem;

	/** Reset compound command. */
	private final ActionMenuItem clearItem;	

	/** Clear transformations command. */
	private final ActionMenuItem sortItem;
	
	/** Clear transformation locks command. */	
	private final ActionMenuItem filterItem;

	/** Clear concentration locks command. */
	private final ActionMenuItem exportAllItem;

	/** The profiler module. */
	private final ProfilerWindow profilerRef;
	
	/** create a new {@link CompoundsMenu}.
	 * 
	 * @param profiler
	 * 			  the specified profiler
	 */
	public CompoundsMenu(final ProfilerWindow profiler) {
		// Fails before any menu item is built, since every item reads actions from the profiler's
		// controller.
		Preconditions.checkNotNull(profiler);
		profilerRef = profiler;

		final ProfilerMenuController flags = profilerRef.getProfilerState();
		
		/* Compounds Snap menu. */
		snapMenu = new DisableableMenu("Snap selection");
		snapSelectedItem = new ActionMenuItem(flags.snapSelectedAction);
		snapAllItem = new ActionMenuItem(flags.snapAllAction);
		snapMenu.getItems().setAll(snapSelectedItem, snapAllItem);
		
		/* Compounds Fit Menu. */
		fitMenu = new DisableableMenu("Fit concentrations");
		fitAllItem = new ActionMenuItem(flags.fitConcentrationsAction);
		fitSelectedItem = new ActionMenuItem(flags.fitConcentrationsQuickAction);
		fitItem = new ActionMenuItem(flags.autofitCompoundsAction);
		// setAll replaces the list, so the autofit item is then inserted at index 2 after the two
		// fit items.
		fitMenu.getItems().setAll(fitSelectedItem, fitAllItem);
		fitMenu.getItems().add(2, fitItem);
		
		sortItem = new ActionMenuItem(flags.clearTransformsAction);
		filterItem = new ActionMenuItem(flags.clearTransfLocksAction);
		clearCompItem = new ActionMenuItem(flags.clearConcentrationsAction);
		exportAllItem = new ActionMenuItem(flags.clearConcLocksAction);
		removeItem = new ActionMenuItem(flags.clearPeakAnnotationsAction);
		
		copyItem = new ActionMenuItem(flags.addStarAction);
		deleteItem = new ActionMenuItem(flags.addConcLockAction);
		exportItem = new ActionMenuItem(flags.addPeakAnnotationAction);
		hideItem = new ActionMenuItem(flags.addTransfLockAction);
		showItem = new ActionMenuItem(flags.addPinAction);
		zoomItem = new ActionMenuItem(flags.scaleConcentrationAction);
		resetItem = new ActionMenuItem(flags.configureClusterLimitsAction);
		
		chooseItem = new ActionMenuItem(flags.chooseColorAction);		
		selectItem = new ActionMenuItem(flags.clearFitAction);
		unselectItem = new ActionMenuItem(flags.clearColorsAction);
		invertItem = new ActionMenuItem(flags.unstarAction);
		dropItem = new ActionMenuItem(flags.unpinAction);
		clearItem = new ActionMenuItem(flags.resetCompoundAction);
		
		/* Compounds Clear menu. */
		clearMenu = new DisableableMenu(ProfilerMessages.menuBarCompoundsMenuClearSubmenuName$);
		// Separators split the clear commands into three groups.
		clearMenu.getItems().setAll(clearItem,
				new SeparatorMenuItem(),
				selectItem, unselectItem, dropItem, invertItem, removeItem,
				new SeparatorMenuItem(),
				filterItem, sortItem,
				new SeparatorMenuItem(),
				exportAllItem, clearCompItem);
		
		colorMenu = new ApplyColorMenu(profiler);

	
	}
	
	@Override
	public void dispose() {
		// The colour menu drops its items and listeners before the base dispose runs.
		colorMenu.dispose();
		super.dispose();
	}

	@Override
	protected boolean populateItems(final Node anchor) {
		// The base class prepares first; its items are captured and re-appended after the compound
		// commands.
		super.populateItems(anchor);
		final List<MenuItem> oldItems = Lists.newArrayList(this.getItems());
		final List<MenuItem> newItems = new ArrayList<MenuItem>();
		
		newItems.clear();
		newItems.add(copyItem);
		newItems.add(hideItem);
		newItems.add(deleteItem);			
		newItems.add(exportItem);
		newItems.add(showItem);
		// On macOS a single colour command replaces the colour submenu.
		if (OperatingSystem.isMac()) {
			newItems.add(chooseItem);
		} else {
			newItems.add(colorMenu);
		}
		newItems.add(zoomItem);
		newItems.add(resetItem);
		newItems.add(new SeparatorMenuItem());		
		newItems.add(clearMenu);

		getItems().setAll(newItems);
		// The snap and fit submenus are inserted at the top after setAll, so they always come
		// first.
		getItems().add(0, snapMenu);
		getItems().add(1, fitMenu);	
		getItems().addAll(oldItems);
		
		// Never empty in practice, since the compound commands are always added.
		return !getItems().isEmpty();
	}
}
