/*
 * Ties a colour picker button to one key of a legend model in both directions: colour events for
 * that key set the button's colour, and a picked colour is written back with setColor. The
 * picker's custom colours are the distinct colours of the key's siblings, the children of its
 * parent, and they are rebuilt whenever a sibling is added, removed or recoloured. dispose removes
 * both listeners.
 */
package bratenia.ccma.legend;

import bratenia.ccma.colorpicker.ColorPickerButton;
import bratenia.ccma.legend2.LegendItemListener;
import bratenia.ccma.legend2.LegendListener;
import bratenia.ccma.legend2.LegendModel;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.scene.paint.Color;

public class LegendEntry extends ColorPickerButton
{
    private final Object key;
    private final LegendModel model;
    private LegendItemListener modelListener;
    private ChangeListener<Color> colorListener;

    public LegendEntry( Object key, LegendModel model )
    {
        super();
        
        checkNotNull( key );
        checkNotNull( model );
        
        this.key = key;
        this.model = model;
        
        addListeners();
        // The colour listener is already attached, so if this changes the button's colour, it also
        // writes the same colour back to the model through setColor.
        getModel().colorProperty().set( model.getColor( key ) );
        refreshItems();
    }
    
    public void dispose()
    {
        removeListeners();
    }
    
    private void addListeners()
    {
        modelListener = new LegendListener()
        {
            @Override
            public void colorChanged( Object key, Object parent, Color color )
            {
                if ( LegendEntry.this.key.equals( key ) ) {
                    getModel().colorProperty().set( color );
                }

                // Parents are compared by identity; any colour change among the siblings,
                // including this key, refreshes the custom colours.
                if ( model.getParent( LegendEntry.this.key ) == parent ) {
                    refreshItems();
                }
            }

            @Override
            public void itemAdded( Object key, Object parent )
            {
                if ( model.getParent( LegendEntry.this.key ) == parent ) {
                    refreshItems();
                }
            }

            @Override
            public void itemRemoved( Object key, Object parent )
            {
                // Skips the refresh when this key itself was removed or is no longer in the model,
                // since refreshItems looks up this key's parent.
                if ( ( ! key.equals( LegendEntry.this.key ) ) &&
                     model.contains( LegendEntry.this.key ) &&
                     model.getParent( LegendEntry.this.key ) == parent ) {
                    refreshItems();
                }
            }
        };
        model.addItemListener( null, modelListener );

        colorListener = (observable, oldValue, newValue) -> model.setColor(key, newValue);
        getModel().colorProperty().addListener(colorListener);
    }

    private void removeListeners()
    {
            model.removeItemListener( modelListener );
            getModel().colorProperty().removeListener( colorListener );
    }
    
    private void refreshItems()
    {
        // A HashSet keeps each colour once: siblings coloured red, red and blue give two custom
        // colours, in no set order.
        final Set<Color> colors = new HashSet<>();

        final Object parent = model.getParent( key );
            
        final List<Object> children = model.getChildren( parent );
        for ( Object current : children ) {
            final Color color = model.getColor( current );
            colors.add( color );
        }
        
        getModel().getCustomColors().clear();
        getModel().getCustomColors().addAll( colors );
    }
}
