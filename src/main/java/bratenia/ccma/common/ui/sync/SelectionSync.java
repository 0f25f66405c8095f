package bratenia.ccma.common.ui.sync;

import bratenia.ccma.app.ui.refpane.ClusterView;
import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.module.ModuleBase;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.scene.paint.Color;

/**
 * Reference pane of a module that shows the structure of the compound selected in the module and
 * highlights its selected clusters; subclasses keep the shown compound, the highlighted clusters
 * and the highlight color in step with the module.
 */
public abstract class SelectionSync extends ClusterView {

    private final ModuleBase module;

    /**
     * @param module the module whose selection is shown
     */
    protected SelectionSync(final ModuleBase module) {
        super();
        // A null module fails here with a NullPointerException.
        Preconditions.checkNotNull(module);
        this.module = module;
    }

    protected ModuleBase getModule() {
        return module;
    }

    /**
     * @return the ids of the highlighted clusters
     */
    protected final ObjectProperty<Set<Integer>> getSelectedClusterIds() {
        // Final so every subclass works on the same ClusterView property.
        return selectedClusterIdsProperty();
    }

    /**
     * @return the highlight color
     */
    protected final ObjectProperty<Color> getStrokeColor() {
        return strokeColorProperty();
    }

    /**
     * Shows the given compound; a null compound shows the unknown compound.
     *
     * @param compound the compound to show, may be null
     */
    protected final void setMetaCompound(final MetaCompound compound) {
        // Null is replaced by UNKNOWN, so the pane never holds a null compound.
        setCompound(compound == null ? MetaCompound.UNKNOWN : compound);
    }
}
