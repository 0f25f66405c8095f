package bratenia.ccma.libman;

import bratenia.ccma.application.activation.EvaluationActivation;
import bratenia.ccma.application.launcher.LauncherService;
import bratenia.ccma.app.tables.CompoundTable;
import bratenia.ccma.FxToolkit;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset2.SmartCompoundSet;
import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.core.ui.table.columns.ColumnId;
import bratenia.ccma.device.LibraryDatabase;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.libman.ui.task.ExitTask;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.metacompound2.MetaCompoundManager;
import bratenia.ccma.search.rule.FilterOperator;
import bratenia.ccma.search.rule.FilterValue;
import bratenia.ccma.search.rule.SearchField;
import bratenia.ccma.search.rule.SearchRules;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static bratenia.ccma.processor.TestProcessor.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Library Manager, Library > Remove Compounds: it wakes with a selection in the compound table, lists "All" and the
 * reference set, and is disabled again once the selection is cleared. The table shows its default columns (and a compound
 * table with no preferences key all its columns). A smart set
 * whose rule names a missing compound set shows its error above the table. File > Exit with a compound selected closes
 * the window without error (the closed window no longer hears the selection that the exit empties).
 */
class RemoveCompoundMenuTest
{
    @Test
    void followsTheTableSelection() throws Exception
    {
        EvaluationActivation.ensure();
        FxToolkit.start();
        assertTrue(MetaCompoundManager.initialize());
        assertEquals(LibraryDatabase.State.OK, LibraryDatabase.getInstance().initialize());
        assertTrue(ReferencePacks.importReferencePacks(null, null, Set.of(600)));
        while (LauncherService.getInstance().getActions() == null)
            Thread.sleep(50);

        LibmanModule libman = onFx(LibmanModule::new);
        RemoveCompoundMenu remove = onFx(() -> {
            libman.getWindow().show();
            for (Menu menu : ((MenuBar) libman.getWindow().getScene().lookup(".menu-bar")).getMenus())
                for (MenuItem item : menu.getItems())
                    if (item instanceof RemoveCompoundMenu)
                        return (RemoveCompoundMenu) item;
            return null;
        });
        for (int i = 0; i < 100 && onFx(() -> libman.getCompoundTableView().getItems().isEmpty()); i++)
            Thread.sleep(100);
        assertTrue(onFx(remove::isDisable));
        // the table shows the columns of the default libman.compoundtable.columns
        assertEquals(List.of("name", "freq", "optph", "pseq", "author", "status"), onFx(() -> libman.getCompoundTableView().getColumns().stream()
                .filter(TableColumn::isVisible).map(TableColumn::getId).collect(Collectors.toList())));
        // a compound table with no preferences key shows all its columns
        assertTrue(onFx(() -> {
            CompoundTable table = new CompoundTable(libman, EnumSet.allOf(ColumnId.class), null);
            table.tearDown();
            return table.getColumns().stream().allMatch(TableColumn::isVisible);
        }));

        onFx(() -> { libman.getCompoundTableView().getSelectionModel().select(0); return null; });
        assertFalse(onFx(remove::isDisable));
        List<String> sets = onFx(() -> remove.getItems().stream().map(MenuItem::getText).collect(Collectors.toList()));
        assertEquals(2, sets.size());
        assertEquals("All", sets.get(0));

        onFx(() -> { libman.getCompoundTableView().getSelectionModel().clearSelection(); return null; });
        assertTrue(onFx(remove::isDisable));

        // a smart set whose rule names a compound set the library lacks shows that error above the table
        SmartCompoundSet broken = new SmartCompoundSet(UUID.randomUUID(), "Broken", Double.NEGATIVE_INFINITY, true,
                SearchRules.newRule(SearchField.COMPOUND, FilterOperator.IN_COMPOUND_SET, new FilterValue(UUID.randomUUID(), FilterOperator.FilterArgType.COMPOUND_SET)));
        CompoundSet active = onFx(() -> libman.getModel().getCompoundSetType());
        assertEquals(CommonMessages.smartCSMissingErrorMsg$, onFx(() -> {
            libman.getModel().setCompoundSetType(broken);
            return ((StatusPanel) libman.getCompoundErrorView().lookup(".status-panel")).getText();
        }));
        onFx(() -> { libman.getModel().setCompoundSetType(active); return null; });

        onFx(() -> { libman.getCompoundTableView().getSelectionModel().select(0); new ExitTask(libman).run(); return null; });
        assertFalse(onFx(libman.getWindow()::isShowing));
    }
}
