/*
 * Turns arrow-key nudges into edits of the selected cluster, or into plain table navigation when
 * there is no adjustable selection. Each nudge method first asks nudgeKey for the selected cluster
 * keys. That set is empty unless a meta-profile exists and the first selected compound has a
 * defined concentration. Vertical nudges build a scaled ConcentrationCommand for the first key,
 * and horizontal ones build a TransformAdjustCommand over all keys; both run through the owning
 * window. When the set is empty, fireKey forwards the arrow key to the compound table instead.
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.a.c.c.cursor.KeyNudge;
import bratenia.ccma.table.AbstractTable;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.FxThread;

import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Set;

import javafx.geometry.Point2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;

public final class KeyNavigationAction extends KeyNudge
{

    /**
     * The same window passed to the base class, kept with its own type for getModel, execute and
     * getCompoundTable.
     */
    final ProfilerWindow owner;

    public KeyNavigationAction( ProfilerWindow controller, KeyCodeCombination keys )
    {
        super( controller, keys );

        owner = controller;
    }

    @Override
    protected void nudgeDown( double ratio )
    {
        Set<ClusterKey> nudgeKeys = nudgeKey();

        if( !nudgeKeys.isEmpty() )
        {
            // Only the first selected key's compound is scaled, even when several clusters are
            // selected.
            ClusterKey key = Iterables.getFirst( nudgeKeys, null );

            // The last argument is true when the previous nudge was not recent.
            final ConcentrationCommand command = ConcentrationCommand.createScaled( owner, key.getCluster(), ratio, !wasRecentlyNudged() );

            owner.execute( command );
        }
        else
        {
            this.fireKey( KeyCode.DOWN );
        }
    }

    @Override
    protected void nudgeLeft( double ratio )
    {
        Set<ClusterKey> nudgeKeys = nudgeKey();

        if( !nudgeKeys.isEmpty() )
        {
            // Only the x coordinates carry a value: the range runs from 0 to ratio, and y is NaN
            // at both ends.
            Point2D start = new Point2D( 0.0, Double.NaN );
            Point2D end = new Point2D( ratio, Double.NaN );

            TransformAdjustCommand command = TransformAdjustCommand.forDragRange( owner, nudgeKeys, start, end, !wasRecentlyNudged() );

            owner.execute( command );
        }
        else
        {
            this.fireKey( KeyCode.LEFT );
        }
    }

    @Override
    protected void nudgeRight( double ratio )
    {
        if( !nudgeKey().isEmpty() )
        {
            // Right reuses the left path with the ratio as received, so both horizontal keys build
            // the same kind of command.
            nudgeLeft( ratio );
        }
        else
        {
            this.fireKey( KeyCode.RIGHT );
        }
    }

    @Override
    protected void nudgeUp( double ratio )
    {
        if( !nudgeKey().isEmpty() )
        {
            // Up likewise reuses the down path with the ratio unchanged.
            nudgeDown( ratio );
        }
        else
        {
            this.fireKey( KeyCode.UP );
        }
    }

    /**
     * Returns all selected cluster keys, but judges validity on the first one only. A missing
     * profile, an empty selection or an undefined concentration gives an empty set.
     */
    private Set<ClusterKey> nudgeKey()
    {
        OverlaySettings overlaySettings = owner.getModel();

        MetaProfile profile = overlaySettings.getMetaProfile();

        Set<ClusterKey> selectedKeys = overlaySettings.getSelectedClusters();

        Compound selectedKey = selectedKeys.isEmpty() ? null : Iterables.getFirst( selectedKeys, null ).getCluster();

        boolean validKeyAdjust = profile != null && selectedKey != null && !profile.getConcentration( selectedKey ).isUndefined();

        if( !validKeyAdjust )
        {
            selectedKeys = Collections.emptySet();
        }

        return selectedKeys;
    }

    private void fireKey( KeyCode keyCode )
    {
        AbstractTable table = owner.getCompoundTable();

        // With no selected row, row 0 is selected first so the forwarded arrow key has a position
        // to move from. An empty table is left as it is.
        if( table.getSelectionModel().isEmpty() && !table.getItems().isEmpty() )
        {
            table.getSelectionModel().select( 0 );
        }

        // The key press is posted later on the FX thread, targeted at the table, with no source
        // and no modifier keys.
        FxThread.runLater( () -> table
                .fireEvent( new KeyEvent( null, owner.getCompoundTable(), KeyEvent.KEY_PRESSED, null, null, keyCode, false, false, false, false ) ) );
    }
}
