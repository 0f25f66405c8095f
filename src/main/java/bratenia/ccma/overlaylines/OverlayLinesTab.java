/*
 * State holder for the processor's overlay tab, built on MetaProfileSelector. It tracks whether
 * the overlay is on, whether a modulet is installed, the selected effect index, the working effect
 * and the selected legend item. Each of these setters moves to the FX thread, changes the field
 * only when the value differs and then notifies listeners with one ChangeFlag. Effect indices are
 * checked against the current spectrum's effect history, and a new spectrum or a history change
 * resets the selection and the working effect to none. A nested listener loads scale, sidebar and
 * display settings from Prefs at construction and writes them back when they change.
 */
package bratenia.ccma.overlaylines;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.document.command.DocumentState.DocumentLocation;
import bratenia.ccma.graph.canvas.GraphSettings;
import bratenia.ccma.graph.canvas.SpectrumController;
import bratenia.ccma.overlay.OverlayCommand;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.model.config.Spectrum;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.a.e.h.effect.EffectHistory;
import bratenia.ccma.experiment.Unit;
import bratenia.ccma.experiment.UnitSystem;
import bratenia.ccma.a.a.c.profile.MetaProfileController;
import bratenia.ccma.a.a.c.profile.MetaProfileSelector;
import bratenia.ccma.processor.ProcessorEffectType;
import bratenia.utils.ObjectUtils;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class OverlayLinesTab extends MetaProfileSelector {

    /**
     * Named null constant meaning no working effect.
     */
    private static final EffectEdit noEffect = null;

    public OverlayLinesTab ()
    {
        super("processor.color.overlaylines");
        initListeners();
    }

    @Override
    public void dispose ()
    {
        // Detaching the spectrum first also clears the selected index and the working effect,
        // through setSpectrum.
        setSpectrum((Spectrum2) null);
        removeListeners();
        dispatcher.onDispose();
        super.dispose();
    }

    /**
     * Both listeners are created in initListeners and removed again in dispose.
     */
    private SettingsListener settingsListener;
    private Spectrum.Listener spectrumListener;

    private boolean overlayEnabled = false;
    private boolean moduletInstalled = false;
    /**
     * -1 means no effect is selected; getSelectedIndex also reports -1 once the stored index falls
     * outside the current history.
     */
    private int selectedEffectIndex = -1;
    private EffectEdit workingEffect = noEffect;

    /**
     * One controller per tab, returned by both getMetaProfileController and getGraphModel.
     */
    private final MetaProfileController dispatcher = new MetaProfileController(this);

    private Object selectedItem = null;

    private void initListeners ()
    {
        settingsListener = new SettingsListener();
        settingsListener.registerListener();

        // a change of the effect history invalidates the selection and the working effect
        spectrumListener = (spectrum, attribute) -> {
            // Resetting to -1 and null always passes the validity checks, so this cannot throw,
            // even with no spectrum set.
            setSelectedIndex(-1);
            setWorkingEffect(null);
        };
        // Registered only for EFFECT_HISTORY, so changes to other spectrum attributes leave the
        // selection alone.
        getMetaProfileController().addListener(spectrumListener,
                Spectrum.Attribute.EFFECT_HISTORY);
    }

    private void removeListeners ()
    {
        settingsListener.unregisterListener();
        getMetaProfileController().removeListener(spectrumListener);
    }

    @Override
    public MetaProfileController getMetaProfileController () { return dispatcher; }

    @Override
    public void reset ()
    {
        // A reset turns the overlay off before the superclass notifies listeners, so they see it
        // already disabled.
        setOverlayEnabled(false);
        super.reset();
    }

    public boolean isOverlayEnabled ()
    {
        // With no spectrum the overlay reads as off, whatever the stored flag holds.
        return getSpectrum() == null ? false : overlayEnabled;
    }

    public void setOverlayEnabled (final boolean enabled)
    {
        FxThread.runNowOrWait(() -> {
            if (overlayEnabled != enabled) {
                overlayEnabled = enabled;
                // The overlay flag is announced as DIRTY_CSI rather than with a flag of its own.
                notifyStateChanged(ChangeFlag.DIRTY_CSI);
            }
        });
    }

    /**
     * Kinds passed to notifyStateChanged; each setter of this class's own state fields sends
     * exactly one of them.
     */
    public enum ChangeFlag
    {
        DIRTY_CSI,
        MODULET_INSTALLED,
        SELECTED_EFFECT,
        WORKING_EFFECT,
        SELECTED_ITEM
    }

    /** @return the legend key of the line the active processing tool edits, or null */
    public Object getSelectedItem ()
    {
        return selectedItem;
    }

    /** Sets the legend key of the line the active processing tool edits; null when none. */
    public void setSelectedItem (final Object item)
    {
        FxThread.runNowOrWait(() -> {
            // Items are compared with ObjectUtils.areEqual, so setting an equal key twice notifies
            // only once.
            if (!ObjectUtils.areEqual(selectedItem, item)) {
                selectedItem = item;
                notifyStateChanged(ChangeFlag.SELECTED_ITEM);
            }
        });
    }

    /** @see #setSelectedItem(Object) */
    public void setActiveLine (final Object item)
    {
        setSelectedItem(item);
    }

    /** @see #setSelectedItem(Object) */
    public void setLine (final Object item)
    {
        setSelectedItem(item);
    }

    /** @see #setSelectedItem(Object) */
    public void setSelectedLegendItem (final Object item)
    {
        setSelectedItem(item);
    }

    /** @return true while the user may work on the processor */
    public boolean isInputEnabled ()
    {
        return isEnabled();
    }

    /**
     * Marks the document busy for the given reason (a modulet editing it): saving it is
     * prohibited until released. The user input stays enabled, so the modulet itself can be used.
     */
    public void setBusy (final boolean busy, final String reason)
    {
        // Only the save lock is set; the input lock taken by requestLock, as showOverlay does, is
        // left alone.
        setSaveProhibited(busy, reason);
    }

    /** Covers the processor with its busy overlay: locks the user input for the given id. */
    public void showOverlay (final String id)
    {
        requestLock(id);
    }

    /** Removes the busy overlay shown under the given id. */
    public void hideOverlay (final String id)
    {
        releaseLock(id);
    }

    /** @see #requestLock(String) */
    public void startActionBlock (final String reason)
    {
        requestLock(reason);
    }

    /** @see #releaseLock(String) */
    public void endActionBlock (final String reason)
    {
        releaseLock(reason);
    }

    /** @see #getMetaProfiles() */
    public ArrayList<MetaProfile> getProfiles ()
    {
        return getMetaProfiles();
    }

    /** @see #setMetaProfiles(ArrayList) */
    public void setProfiles (final List<MetaProfile> profiles)
    {
        // Copies into a new ArrayList because setMetaProfiles takes that type.
        setMetaProfiles(new ArrayList<>(profiles));
    }

    /** @see #setSaveNeeded(boolean) */
    public void setStale (final boolean stale)
    {
        setSaveNeeded(stale);
    }

    /**
     * Tells the listeners that the current spectrum changed in place, so the views redraw it.
     * @param saveNeeded true if the change also needs saving
     */
    public void refresh (final boolean saveNeeded)
    {
        // The notification runs on the FX thread; the save flag is set afterwards, and only when
        // requested.
        FxThread.runNowOrWait(() -> notifyStateChanged(GraphSettings.ChangeKind.SPECTRUM));
        if (saveNeeded) {
            setSaveNeeded(true);
        }
    }

    /** @see #getFile() */
    public DocumentLocation getDocumentLocation ()
    {
        return getFile();
    }

    /** @see #getXScale() */
    public Unit getXUnit ()
    {
        return getXScale();
    }

    /** @see #selectedRegionIn(Unit) */
    public DoubleRange getFrequencyRange (final Unit unit)
    {
        return selectedRegionIn(unit);
    }

    /** @see #setSelectedRegion(DoubleRange, Unit) */
    public void setSelection (final DoubleRange region, final Unit unit)
    {
        setSelectedRegion(region, unit);
    }

    /** @see #setRegionModeEnabled(boolean) */
    public void setSelectionEnabled (final boolean enabled)
    {
        setRegionModeEnabled(enabled);
    }

    /** The chart's own tools are its region selection. @see #setRegionModeEnabled(boolean) */
    public void setToolsEnabled (final boolean enabled)
    {
        setRegionModeEnabled(enabled);
    }

    /** @see #setRegionMode(boolean) */
    public void setRegionOverlayVisible (final boolean visible)
    {
        setRegionMode(visible);
    }

    public int getSelectedIndex ()
    {
        // A stored index can go stale when the history shrinks: 4 stored against a history of
        // three effects reads as -1.
        return isValidEffectIndex(selectedEffectIndex) ? selectedEffectIndex : -1;
    }

    public void setSelectedIndex (final int index)
    {
        // Throws IllegalArgumentException for anything other than -1 or an index into the current
        // history, checked on the calling thread.
        Preconditions.checkArgument(isValidEffectIndex(index));
        FxThread.runNowOrWait(() -> {
            if (selectedEffectIndex != index) {
                selectedEffectIndex = index;
                notifyStateChanged(ChangeFlag.SELECTED_EFFECT);
            }
        });
    }

    public boolean isModuletInstalled ()
    {
        return moduletInstalled;
    }

    public void setModuletInstalled (final boolean installed)
    {
        // Modulet.install and dispose switch this flag, and install refuses a second modulet while
        // it is true.
        FxThread.runNowOrWait(() -> {
            if (moduletInstalled != installed) {
                moduletInstalled = installed;
                notifyStateChanged(ChangeFlag.MODULET_INSTALLED);
            }
        });
    }

    /**
     * An effect type paired with the history index it edits, or with -1 when a new effect is being
     * added; two edits are equal when both fields match.
     */
    public static class EffectEdit
    {
        private final ProcessorEffectType effect;
        private final int index;

        public EffectEdit (final ProcessorEffectType effect, final int index)
        {
            Preconditions.checkArgument(effect != null);
            // -1 is the only value allowed below zero, matching isValidEffectIndex.
            Preconditions.checkArgument(index >= -1);
            this.effect = effect;
            this.index = index;
        }

        public final ProcessorEffectType getEffect ()
        {
            return effect;
        }

        public final int getIndex ()
        {
            return index;
        }

        @Override
        public boolean equals (final Object other)
        {
            // effect can never be null because of the constructor check, so equals needs no null
            // guard on it.
            return other instanceof EffectEdit &&
                ((EffectEdit)other).effect.equals(effect) &&
                ((EffectEdit)other).index == index;
        }

        @Override
        public int hashCode ()
        {
            // For example, index 2 adds 26 to the effect's hash and index -1 subtracts 13.
            return effect.hashCode() + 13 * index;
        }

        @Override
        public String toString ()
        {
            return (index == -1 ? "[Adding " : "[Editing ") + effect + "]";
        }
    }

    public EffectEdit getWorkingEffect ()
    {
        // A stored edit whose index no longer fits the history reads as null, in the same way as
        // getSelectedIndex.
        if (workingEffect == null || isValidEffectIndex(workingEffect.getIndex())) {
            return workingEffect;
        } else {
            return null;
        }
    }

    public void setWorkingEffect (final EffectEdit effect)
    {
        // The index is checked against the history on the calling thread, before the switch to the
        // FX thread.
        Preconditions.checkArgument(effect == null || isValidEffectIndex(effect.getIndex()));
        FxThread.runNowOrWait(() -> {
            if (!ObjectUtils.areEqual(workingEffect, effect)) {
                workingEffect = effect;
                notifyStateChanged(ChangeFlag.WORKING_EFFECT);
            }
        });
    }

    @Override
    public void setSpectrum (final Spectrum2 spectrum)
    {
        // Sends the listener an EFFECT_HISTORY change before the spectrum is replaced, so the
        // selected index and the working effect are cleared even when the new spectrum has the
        // same history.
        spectrumListener.spectrumChanged(spectrum, Spectrum.Attribute.EFFECT_HISTORY);
        super.setSpectrum(spectrum);
    }

    /**
     * True for -1, or for 0 up to the history size minus one when a spectrum is set: with three
     * effects, 0 to 2 pass and 3 fails, and with no spectrum only -1 passes.
     */
    private boolean isValidEffectIndex (final int index)
    {
        boolean valid = false;
        if (index == -1) {
            valid = true;
        } else {
            Spectrum2 spectrum = getSpectrum();
            if (spectrum != null) {
                EffectHistory effectHistory = spectrum.getEffectHistory();
                if (0 <= index && index < effectHistory.size()) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    @Override
    public SpectrumController getGraphModel ()
    {
        // The metadata profile controller also serves as the graph model.
        return getMetaProfileController();
    }

    /**
     * Keeps the tab's display settings and Prefs in step in both directions.
     */
    private class SettingsListener implements StateListener
    {
        public SettingsListener ()
        {
            Unit xUnit = Unit.parse(Prefs.getString("processor.xscale"));
            // When parsing yields null, ppm is used for x and SI for y.
            OverlayLinesTab.this.setXScale(xUnit != null ? xUnit : Unit.PPM);

            UnitSystem yUnit = UnitSystem.parse(Prefs.getString("processor.yscale"));
            OverlayLinesTab.this.setYScale(yUnit != null ? yUnit : UnitSystem.SI);

            // These are applied before registerListener is called, so restoring them does not
            // write back to Prefs.
            OverlayLinesTab.this.setLeftSidebarVisible(Prefs.getBoolean("processor.show.sidebar.left"));
            OverlayLinesTab.this.setRightSidebarVisible(Prefs.getBoolean("processor.show.sidebar.right"));
            OverlayLinesTab.this.setShowOverview(Prefs.getBoolean("processor.show.overview"));
            OverlayLinesTab.this.setStackSlider(Prefs.getBoolean("processor.show.stackslider"));
            OverlayLinesTab.this.setShowGridlines(Prefs.getBoolean("processor.show.gridlines"));
        }
        @Override
        public void stateChanged (final Object state)
        {
            // Writes back only the setting named by the change kind; a null scale is not stored.
            if (GraphSettings.ChangeKind.XSCALE.equals(state)) {
                Unit xUnit = getXScale();
                if (xUnit != null) {
                    Prefs.setValue("processor.xscale", xUnit.getKey());
                }
            } else if (GraphSettings.ChangeKind.YSCALE.equals(state)) {
                UnitSystem yUnit = getYScale();
                if (yUnit != null) {
                    Prefs.setValue("processor.yscale", yUnit.getKey());
                }
            } else if (SidebarState.SidebarAction.SHOW_LEFT_SIDEBAR.equals(state)) {
                Prefs.setBoolean("processor.show.sidebar.left", isLeftSidebarVisible());
            } else if (SidebarState.SidebarAction.SHOW_RIGHT_SIDEBAR.equals(state)) {
                Prefs.setBoolean("processor.show.sidebar.right", isRightSidebarVisible());
            } else if (GraphSettings.ChangeKind.SHOW_OVERVIEW.equals(state)) {
                Prefs.setBoolean("processor.show.overview", isShowOverview());
            } else if (OverlayCommand.Option.SHOW_STACK_SLIDER.equals(state)) {
                Prefs.setBoolean("processor.show.stackslider", isStackSliderShown());
            } else if (GraphSettings.ChangeKind.SHOW_GRIDLINES.equals(state)) {
                Prefs.setBoolean("processor.show.gridlines", isShowGridlines());
            }
        }
        public void registerListener ()
        {
            // Registers for exactly the seven kinds that stateChanged handles.
            OverlayLinesTab.this.addStateListener(this,
                GraphSettings.ChangeKind.XSCALE, GraphSettings.ChangeKind.YSCALE,
                SidebarState.SidebarAction.SHOW_LEFT_SIDEBAR, SidebarState.SidebarAction.SHOW_RIGHT_SIDEBAR,
                GraphSettings.ChangeKind.SHOW_OVERVIEW, OverlayCommand.Option.SHOW_STACK_SLIDER,
                GraphSettings.ChangeKind.SHOW_GRIDLINES
            );
        }
        public void unregisterListener ()
        {
            // Called from removeListeners when the tab is disposed.
            OverlayLinesTab.this.removeStateListener(this);
        }
    } // class SettingsListener

} // class OverlayLinesTab
