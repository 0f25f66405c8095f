package bratenia.ccma.app.tables;

import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.module.ModuleBase;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.app.ui.table.columns.ColumnSpec;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.Callback2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.scene.control.TableColumn;

/**
 * A compound table whose columns are built from column specifications
 * and whose column layout is stored in the preferences.
 *
 */
public class CompoundTable extends LibraryTable
{
    /*************************************************************
     * Declarations
     *************************************************************/
    private final ModuleBase libraryInfo;
    /**
     * May be null, in which case column layout is never loaded from or saved to the preferences.
     */
    private final String columnPrefsKey;

    /**
     * Every width, visibility or column-list change calls request. The actual save happens in
     * saveColumnWidths; how Callback2 schedules it is not shown here.
     */
    private final Callback2 layoutListener = new Callback2() {
        @Override public void call()
        {
            saveColumnWidths();
        }
    };

    // The column added listener
    private InvalidationListener columnsListener;

    /*************************************************************
     * Lifecycle methods
     *************************************************************/
    public CompoundTable(ModuleBase iInfo, Set<? extends ColumnSpec> iSpecs, String iPrefsKey)
    {
        // The super constructor has already added the library listeners and loaded the items
        // before the columns exist.
        super();

        Preconditions.checkNotNull(iInfo);
        libraryInfo = iInfo;

        // iPrefsKey can be null
        columnPrefsKey = iPrefsKey;

        // Apply columns specs to table columns
        setColumns(ImmutableSet.copyOf(iSpecs));

        // Add event listeners
        addListeners();
    }

    /**
     * Detaches this class's column listener as well as the library listeners in super, so the
     * column layout is no longer saved.
     */
    @Override
    public void tearDown()
    {
        // Remove listeners
        removeListeners();

        // Call super
        super.tearDown();
    }

    private void addListeners()
    {
        // Add the columns listener
        columnsListener = (iObservable) -> layoutListener.invoke();
        getColumns().addListener(columnsListener);
    }

    private void removeListeners()
    {
        // Remove the columns listener
        getColumns().removeListener(columnsListener);
    }

    /**
     * Column order follows the order of the saved entries. Specs with no saved entry are appended
     * in HashSet order and start hidden, unless the table has no preferences key, when every column
     * shows.
     */
    private void setColumns(Set<ColumnSpec> iSpecs)
    {
        Map<String, Double> widthMap = loadColumnWidths();

        // Create the ordered list and the remaining key set
        List<ColumnSpec> ordered = new ArrayList<ColumnSpec>(iSpecs.size());
        Set<ColumnSpec> remainingKeys = new HashSet<>(iSpecs);

        // Order the spec collection by the settings list
        for (String id : widthMap.keySet())
        {
            for (ColumnSpec spec : iSpecs)
            {
                // Saved keys are lowercased and trimmed when loaded, so the spec id is compared
                // in the same form.
                if (spec.getKey().toLowerCase().trim().equals(id))
                {
                    ordered.add(spec);
                    remainingKeys.remove(spec);
                    break;
                }
            }
        }

        // Append the remaining specs.
        ordered.addAll(remainingKeys);

        // Create the columns
        List<TableColumn<BaseCompound, ?>> columns = new ArrayList<>();
        // iSpecs was already used above, so a null here would have failed before this check is
        // reached.
        if (iSpecs != null)
        {
            for (ColumnSpec spec : ordered)
            {
                String id = spec.getKey().toLowerCase().trim();
                // A column is visible only if it has a saved entry, because saveColumnWidths
                // writes entries for visible columns only; without a preferences key there are no
                // saved entries, so every column is visible.
                boolean exists = widthMap.containsKey(id);

                double width = exists ? widthMap.get(id) : -1;

                TableColumn<BaseCompound, ?> column = createColumn(spec, exists || columnPrefsKey == null, width);
                columns.add(column);
            }
        }

        // Apply the new columns
        getColumns().setAll(columns);
    }

    private TableColumn<BaseCompound, ?> createColumn(ColumnSpec iSpec, boolean iVisible, double iWidth)
    {
        TableColumn<BaseCompound, ?> result = new TableColumn<BaseCompound, Object>();

        // Set the header
        if (iSpec.getIconPath() == null)
        {
            result.setText(iSpec.getTitle(true));
        }
        else
        {
            result.setGraphic(ImageUtils.loadImageView(iSpec.getIconPath()));
        }

        // Set the ID
        result.setId(iSpec.getKey());

        // Set the column spec
        result.setUserData(iSpec);

        // Set the standard attributes
        result.setMinWidth(iSpec.getMinWidth());
        result.setMaxWidth(iSpec.getMaxWidth());
        // A negative width means there is no stored width, so the spec's preferred width is used
        // instead.
        result.setPrefWidth((iWidth < 0) ? iSpec.getPrefWidth() : iWidth);
        result.setResizable(iSpec.isResizable());
        result.setVisible(iVisible);

        // Add change listeners
        result.widthProperty().addListener((l) -> layoutListener.invoke());
        result.visibleProperty().addListener((l) -> layoutListener.invoke());

        // Finalize the column
        validateColumn(result);

        return result;
    }

    protected void validateColumn(TableColumn<BaseCompound, ?> iColumn)
    {
        assert (iColumn != null);
    }

    /**
     * Finds the column created for a column specification.
     *
     * @param iSpec the column specification.
     * @return the matching column or null if there is none.
     */
    public TableColumn<BaseCompound, ?> getColumn(ColumnSpec iSpec)
    {
        TableColumn<BaseCompound, ?> column = null;

        // Find the matching column id
        for (TableColumn<BaseCompound, ?> col : getColumns())
        {
            // Add the key
            if (col.getUserData() == iSpec)
            {
                column = col;
                break;
            }
        }

        return column;
    }

    public ModuleBase getLibrary()
    {
        return libraryInfo;
    }

    /*************************************************************
     * Preference methods
     *************************************************************/
    private void saveColumnWidths()
    {
        // An empty column list is not saved, so a table without columns does not overwrite a saved
        // layout with an empty one.
        if (columnPrefsKey == null || getColumns().isEmpty())
            return;

        StringBuffer buf = new StringBuffer();
        for (TableColumn<BaseCompound, ?> column : getColumns())
        {
            double width = column.getWidth();
            Object data = column.getUserData();

            if (column.isVisible() && data instanceof ColumnSpec)
            {
                buf.append(((ColumnSpec)data).getKey());
                buf.append('=');
                // Width is stored in base UI units, cut down to two decimals. For example, a width
                // of 150 with a base size of 12 gives 12.5.
                buf.append(""+(int)((width/UiScale.BASE_SIZE) * 100)/100.0);
                buf.append(';');
            }
        }

        // Write the data to prefs
        Prefs.setValue(columnPrefsKey, buf.toString());
    }

    private LinkedHashMap<String, Double> loadColumnWidths()
    {
        LinkedHashMap<String, Double> result = Maps.newLinkedHashMap();
        // The format is "id=width;" repeated.
        String data = columnPrefsKey == null ? null : Prefs.getString(columnPrefsKey);

        boolean valid = (data != null);
        if (valid)
        {
            kvPair:
            for (String kvPair : data.split(";"))
            {
                if (StringUtils2.isBlank(kvPair))
                    continue kvPair;

                String[] parts = kvPair.split("=");
                // Any malformed pair throws away the whole layout and not just that entry, so
                // every column falls back to its defaults.
                if (parts.length != 2)
                {
                    valid = false;
                    break;
                }

                String k = parts[0];
                String v = parts[1];
                if (StringUtils2.isBlank(k) || StringUtils2.isBlank(v))
                {
                    valid = false;
                    break;
                }

                Double size = null;
                try
                {
                    size = Double.valueOf(v);

                    // Add the trimmed key
                    double key = (size.doubleValue() < 0) ? -1 : UiScale.scale(size);
                    result.put(k.toLowerCase().trim(), key);
                }
                catch (NumberFormatException exception)
                {
                    valid = false;
                    break;
                }
            }
        }

        if (!valid)
        {
            // Blow away the result
            result.clear();
        }

        return result;
    }
}
