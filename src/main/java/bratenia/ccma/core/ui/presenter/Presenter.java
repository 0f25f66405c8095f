package bratenia.ccma.core.ui.presenter;

import bratenia.ccma.metacompound2.MetaCompound;
import bratenia.ccma.module.ModuleBase;

import com.google.common.base.Preconditions;

import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * Holds the presentation state of a compound view of a module: the selected cluster ids, the
 * color of the selection and the meta compound shown with the compound. A subclass keeps them in
 * step with the module's model; views bind to the properties.
 */
public abstract class Presenter {

    private final ModuleBase owner;

    /**
     * Each property names this presenter as its bean and carries its own name, which change events
     * and bindings report.
     */
    private final ObjectProperty<Set<Integer>> selection = new SimpleObjectProperty<>(this, "selection");
    private final ObjectProperty<Color> selectionColor = new SimpleObjectProperty<>(this, "selectionColor");
    private final ObjectProperty<MetaCompound> metaCompound = new SimpleObjectProperty<>(this, "metaCompound");

    protected Presenter(final ModuleBase owner) {
        // The owner must not be null; it is fixed for the presenter's lifetime.
        Preconditions.checkNotNull(owner);
        this.owner = owner;
    }

    /**
     * Releases the views' bindings to this presenter.
     */
    public void dispose() {
        // unbind drops each property's own binding and keeps its last value; listeners added
        // elsewhere stay attached.
        selection.unbind();
        selectionColor.unbind();
        metaCompound.unbind();
    }

    /** @return the module this presenter works for */
    protected final ModuleBase getOwner() {
        return owner;
    }

    /** @return the selected cluster ids; null when nothing is selected */
    public final ObjectProperty<Set<Integer>> selectionProperty() {
        return selection;
    }

    /** @return the color the selection is drawn in */
    public final ObjectProperty<Color> selectionColorProperty() {
        return selectionColor;
    }

    /** @return the meta compound shown with the compound */
    public final ObjectProperty<MetaCompound> metaCompoundProperty() {
        return metaCompound;
    }

    public final MetaCompound getMetaCompound() {
        return metaCompound.get();
    }

    public final void setMetaCompound(final MetaCompound compound) {
        // Setting a bound property throws, so this works only while metaCompound is unbound.
        metaCompound.set(compound);
    }
}
