/*
 * Shows center, amplitude, width and area for the clusters selected in the document, plus a
 * warning banner when a refresh is needed. Document and compound listeners flip a boolean property
 * whenever the selection, compound, spectrum or peaks change; bindings on that property recompute
 * a summary peak and the area, and the center, amplitude and width labels follow the summary peak.
 * Listeners are added in the constructor and must be removed through dispose, because the compound
 * listener is held strongly by the document store.
 */
package bratenia.ccma.clusterpanel;

import bratenia.ccma.application.Ranges;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.graph.canvas.GraphSettings.ChangeKind;
import bratenia.ccma.peak.model.Peak;
import bratenia.ccma.model.math.RangeFactory;
import bratenia.ccma.model.math.SpectrumUtils;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.core.model.compound.listener.CompoundListener;
import bratenia.ccma.core.model.compound.listener.SelectionListenerAdapter;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.controls.MnemonicButton;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.dualist.TitledBorderPane;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.b.b.a.action.RefreshAction;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer.Change;
import bratenia.utils.fxthread.Callback2;

import com.google.common.base.Preconditions;

import java.text.NumberFormat;
import java.util.Set;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * An information panel with the relevant information regarding the selected cluster.
 */
final class ClusterInfoPane extends VBox
{

    private final CustomizerController owner;
    private final NumberFormat intensityFormat = Ranges.SIGNED_RANGE_1_5.createFormat();
    private final NumberFormat widthFormat = Ranges.RANGE_0_01_1000_4.createFormat();
    private final NumberFormat areaFormat = Ranges.ZERO_RANGE.createFormat();
    private final NumberFormat amountFormat = Ranges.RANGE_0_5000_5.createFormat();

    private final Label centerValue;
    private final Label ampValue;
    private final Label widthValue;
    private final Label areaValue;
    private final Button editButton;

    private final StatusPanel warningBanner;
    /**
     * Flips toggleState; the boolean value itself carries no meaning, since each flip only
     * invalidates every binding that depends on the property so that it recomputes from the
     * current document state.
     */
    private final Callback2 toggleAction = new Callback2()
    {

        @Override
        public void call()
        {
            toggleState.set(!toggleState.get());
        }
    };
    private final BooleanProperty toggleState;

    private StateListener refreshListener;
    private CompoundListener dataListener;


    /**
     * Constructs the information panel.
     * @param owner the controller to communicate with other views
     */
    public ClusterInfoPane(final CustomizerController owner)
    {
        super();

        // Created before bindValues because its bindings attach to this property; the bindings
        // compute from the current state when created, so flips made by earlier listeners are not
        // lost.
        toggleState = new SimpleBooleanProperty(false);
        Preconditions.checkNotNull(owner);
        this.owner = owner;

        // Value labels start empty; bindValues later binds their text, and a direct setText on a
        // bound property would throw.
        centerValue = new ValueLabel("");
        ampValue = new ValueLabel("");
        widthValue = new ValueLabel("");
        areaValue = new ValueLabel("");
        editButton = new MnemonicButton(this.owner.getCustomizerToolbar().editPeaksAction);
        warningBanner = new StatusPanel();

        // Layout comes first so the labels and banner exist; updateWarning then sets the banner
        // for the state at construction, since the listeners only react to later changes.
        buildGrid();
        registerListeners();
        updateWarning();
        bindValues();
    }

    /**
     * Turns off the event listeners for listening to updates from the {@link OverlayLinesCustomizer}.
     */
    public void dispose()
    {
        // Must be called before the pane is discarded, because the registered listeners keep it
        // reachable from the document store.
        unregisterListeners();
    }

    //The center, amplitude and width come from a summary peak; the area is computed separately
    private void bindValues()
    {
        //A summary peak of the selection is needed to compute center, amplitude, and width
        ObjectProperty<Peak> peak = new SimpleObjectProperty<>();
        //Because the results depend on the entire selection, we keep track of
        //an overall "dummy" property to cause updates.
        //The exact value is not important, just so long as all changes are captured.
        peak.bind(new ObjectBinding<Peak>()
        {
            {
                super.bind(toggleState);
            }
            protected Peak computePeak()
            {
                final OverlayLinesCustomizer customizer = owner.getDocumentStore();
                Set<CellIndex> clusters = customizer.getSelectedClusters();
                Compound compound = customizer.getDataset();
                Spectrum2 sg = customizer.getSettings();
                // An empty selection or a missing compound yields null, which each peak label
                // renders as an empty string.
                return (clusters.size() > 0 && compound != null) ? SpectrumUtils.computeSummary(compound, sg, clusters) : null;
            }
            @Override
            protected Peak computeValue()
            {
                return computePeak();
            }
        });

        // Each of the three peak labels depends only on the summary peak, so one recomputation of
        // the summary feeds all three.
        centerValue.textProperty().bind(new StringBinding()
        {
            {
                super.bind(peak);
            }

            protected String computeValue()
            {
                Peak data = peak.get();
                //Keep a fixed width while there is no value
                if (data == null)
                {
                    centerValue.setPrefWidth(UiScale.scale(4.0));
                }
                else
                {
                    // -1 is Region.USE_COMPUTED_SIZE, so once a value is shown the label returns
                    // to its natural width.
                    centerValue.setPrefWidth(-1);
                }
                return (data == null) ? "" : intensityFormat.format(data.center); // NOPMD : Ternaries are highly readable.
            }
        });

        ampValue.textProperty().bind(new StringBinding()
        {
            {
                super.bind(peak);
            }

            protected String computeValue()
            {
                Peak data = peak.get();
                return (data == null) ? "" : amountFormat.format(data.amplitude); // NOPMD : Ternaries are highly readable.
            }
        });

        widthValue.textProperty().bind(new StringBinding()
        {
            {
                super.bind(peak);
            }
            protected String computeValue()
            {
                Peak data = peak.get();
                // A summary width of exactly 0.0 is shown as the various-widths message, so a zero
                // width is never displayed as a number.
                return (data == null) ? "" : (data.width == 0.0) ? CustomizerMessages.centerPanelVariousWidthText$ :  // NOPMD : Ternaries are highly readable.
                        widthFormat.format(data.width);
            }
        });

        //Note that the peak value does not suffice to compute this one,
        //so we have to bind it in a slightly more piece-wise manner
        areaValue.textProperty().bind(new StringBinding()
        {
            {
                // Depends on toggleState directly, so it recomputes on the same triggers as the
                // summary peak.
                super.bind(toggleState);
            }
            protected String computeValue()
            {
                final OverlayLinesCustomizer customizer = owner.getDocumentStore();
                Set<CellIndex> clusters = customizer.getSelectedClusters();
                Compound compound = customizer.getDataset();
                Spectrum2 sg = customizer.getSettings();

                // Unlike the summary peak, a missing spectrum also blanks this value, because unit
                // conversion and normalization both need the settings.
                if (compound == null || sg == null || clusters.isEmpty())
                {
                    return "";
                }

                double area = 0.0;
                for (CellIndex index : clusters)
                {
                    final double w = compound.getAmplitude(index);
                    final double x = compound.getPeakWidth(index);
                    // Each selected peak's height is converted from SI units to points, and its
                    // width from standard widths to points; these are combined per peak and
                    // summed.
                    double h0 = sg.convert(UnitSystem.SI, UnitSystem.PTS, w);
                    double h1 = sg.getPpsw() * x;
                    area += RangeFactory.combine(h0, h1);
                }

                // A non-positive normalization shows 0 rather than dividing; otherwise, if the
                // combined per-peak values are 3 and 5 with a factor of 2, the shown area is (3 +
                // 5) / 2 = 4.
                double factor = sg.getNormalization();
                if (factor > 0.0)
                {
                    area /= factor;
                }
                else
                {
                    area = 0.0;
                }
                return areaFormat.format(area);
            }
        });
    }

    private void buildGrid()
    {
        GridPane grid = new GridPane();
        grid.setHgap(UiScale.scale(0.5));
        grid.setVgap(UiScale.scale(0.5));

        centerValue.setMinWidth(0);
        grid.add(new ValueLabel(CustomizerMessages.centerPanelCenterLabelText$), 0, 0);
        grid.add(centerValue, 1, 0);
        grid.add(new ValueLabel(CustomizerMessages.centerPanelAmpLabelText$), 0, 1);
        grid.add(ampValue, 1, 1);
        grid.add(new ValueLabel(CustomizerMessages.centerPanelWidthLabelText$), 0, 2);
        grid.add(widthValue, 1, 2);
        grid.add(new ValueLabel(CustomizerMessages.centerPanelAreaLabelText$), 0, 3);
        grid.add(areaValue, 1, 3);

        // Two constraints are added so indices 0 (right-aligned labels) and 1 (values) exist; both
        // columns grow and share extra width.
        grid.getColumnConstraints().addAll(new ColumnConstraints(), new ColumnConstraints());
        grid.getColumnConstraints().get(0).setHalignment(HPos.RIGHT);
        grid.getColumnConstraints().get(0).setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().get(1).setHgrow(Priority.ALWAYS);

        grid.setMinWidth(0);
        editButton.setContentDisplay(ContentDisplay.TEXT_ONLY);
        editButton.setText(CustomizerMessages.centerPanelEditButtonText$);
        // The button's earlier min width becomes its preferred width, and min then drops to 0 so a
        // narrow panel can squeeze it.
        double minWidth = editButton.getMinWidth();
        editButton.setPrefWidth(minWidth);
        editButton.setMinWidth(0);

        final VBox box = new VBox(UiScale.scale(0.5), grid, editButton);
        box.setAlignment(Pos.CENTER);

        final TitledBorderPane titledPane = new TitledBorderPane(CustomizerMessages.centerPanelSelectionLabelText$, box);
        titledPane.setMinWidth(0);
        titledPane.setGroupPadding(new Insets(UiScale.scale(0.75), UiScale.scale(0.75), UiScale.scale(0.75), UiScale.scale(0.75)));
        box.setMinWidth(0);
        titledPane.setMaxWidth(Double.MAX_VALUE);

        setAlignment(Pos.CENTER_RIGHT);
        VBox.setMargin(warningBanner, new Insets(UiScale.scale(0.5), 0, UiScale.scale(0.5), 0));
        //Empty panes above and below center the titled pane vertically.
        getChildren().addAll(new Pane(), titledPane, new Pane(), warningBanner);
        // Indices 0 and 2 are the spacer panes added above; changing the addAll order would make
        // the wrong children grow.
        VBox.setVgrow(getChildren().get(0), Priority.ALWAYS);
        VBox.setVgrow(getChildren().get(2), Priority.ALWAYS);
        setPadding(new Insets(UiScale.scale(1.3), 0, 0, 0));
        setMinWidth(0);

    }

    //Refreshes the values and the warning whenever the document or the compound changes.
    private void registerListeners()
    {
        OverlayLinesCustomizer customizer = owner.getDocumentStore();

        // All four kinds get identical handling, and the listener is registered for exactly these
        // four kinds, so no other kind reaches it.
        refreshListener = kind ->
        {
            if (Change.SELECTED_CLUSTERS_CS.equals(kind))
            {
                toggleAction.invoke();
                updateWarning();
            }
            else if (Change.SELECTED_PEAKS_CS.equals(kind))
            {
                toggleAction.invoke();
                updateWarning();
            }
            else if (Change.COMPOUND.equals(kind))
            {
                toggleAction.invoke();
                updateWarning();
            }
            else if (ChangeKind.SPECTRUM.equals(kind))
            {
                toggleAction.invoke();
                updateWarning();
            }
        };
        customizer.addListener(refreshListener,
                ChangeKind.SPECTRUM, Change.COMPOUND, Change.SELECTED_PEAKS_CS, Change.SELECTED_CLUSTERS_CS);

        // Cluster and peak edits only flip the toggle to recompute the values, while a settings
        // change only re-evaluates the warning banner.
        dataListener = new SelectionListenerAdapter()
        {
            @Override
            public void clusterChanged(final int cluster, final boolean rebuild)
            {
                toggleAction.invoke();
            }
            @Override
            public void clusterMoved(final int cluster, final int offset, final boolean peaks)
            {
                toggleAction.invoke();
            }
            @Override
            public void peakChanged(final int peak, final int count)
            {
                toggleAction.invoke();
            }
            @Override
            public void peakAdded(final int cluster, final int offset)
            {
                toggleAction.invoke();
            }
            @Override
            public void peakRemoved(final int cluster, final int offset)
            {
                toggleAction.invoke();
            }
            @Override
            public void settingsChanged()
            {
                updateWarning();
            }

        };
        // Registered strongly (no weak reference); unregisterListeners removes it.
        customizer.getOverlayListener().addListener(false, dataListener);
    }

    private void unregisterListeners()
    {
        // Removal needs the same listener instances stored at registration; both fields are set in
        // the constructor, so they are non-null here.
        owner.getDocumentStore().removeListener(refreshListener);
        owner.getDocumentStore().getOverlayListener().removeListener(dataListener);
    }

    //updates the warning banner while both a compound and a spectrum are present
    private void updateWarning()
    {
        final OverlayLinesCustomizer customizer = owner.getDocumentStore();
        Compound cd = customizer.getDataset();
        Spectrum2 sp = customizer.getSettings();
        // Without a compound or spectrum the banner keeps whatever it showed before; it is neither
        // shown nor cleared.
        if (cd == null || sp == null)
        {
            return; // NOPMD : Cannot obtain state from the document
        }
        else if (RefreshAction.needsRefresh(owner))
        {
            warningBanner.show(CustomizerMessages.centerPanelFrequencyWarningText$, MessageLevel.WARN);
        }
        else
        {
            warningBanner.clear();
        }
    }

    private class ValueLabel extends Label
    {
        private ValueLabel(String desc)
        {
            super(desc);
            // Min width 0 lets every label, captions and values alike, shrink below its text width
            // in a narrow panel.
            setMinWidth(0);
        }
    }

}
