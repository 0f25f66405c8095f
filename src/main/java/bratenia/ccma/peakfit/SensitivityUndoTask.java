package bratenia.ccma.peakfit;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerMessages;
import bratenia.ccma.customizer.overlay.OverlayLinesCustomizer;
import bratenia.ccma.sensitivity.ClusterSnapshot;
import bratenia.ccma.sensitivity.SensitivityDialog;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.command.Command;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ModelException;
import bratenia.utils.fxthread.FxThread;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

/**
 * Undoable task that applies parameter sensitivities to the compound's clusters
 */
public final class SensitivityUndoTask extends BackgroundTask
    {

        // PRIVATE

        private final CustomizerController session;
        /**
         * Either all four of these state fields are null, before the dialog has run, or all four
         * hold values to apply; the private constructor enforces this.
         */
        private Map<CellIndex, Expression> centerExpns = null;
        private Map<Integer, Expression> lowerXformExpns = null;
        private Map<Integer, Expression> upperXformExpns = null;
        private DoubleRange range = null;

        // CONSTRUCTORS

        public SensitivityUndoTask (CustomizerController session)
          {
            // Starts with no state, so the first run shows the dialog to collect the values.
            this (session, null, null, null, null, false);
          }

        // Private constructor
        private SensitivityUndoTask
          (
            CustomizerController session,
            Map<CellIndex, Expression> centers,
            Map<Integer, Expression> lowers,
            Map<Integer, Expression> uppers,
            DoubleRange range,
            boolean temporary
          )
          {
            // Initialize ancestor
            super (false, true, temporary);

            // Check parameters
            Preconditions.checkNotNull (session);
            // All four arguments must be null together or non-null together; any mix is rejected
            // with IllegalArgumentException.
            if ((centers == null)  ==  (lowers == null) && (lowers == null)  ==  (uppers == null)
                    && (uppers == null)  ==  (range == null))
              {
                this.session = session;
                this.centerExpns = centers;
                this.lowerXformExpns = lowers;
                this.upperXformExpns = uppers;
                this.range = range;
                setUndoName (CustomizerMessages.phSensitivitiesUndoMenuName$);
                setRedoName (CustomizerMessages.phSensitivitiesRedoMenuName$);
              }
            else throw new IllegalArgumentException();
          }

        // OVERRIDDEN BEHAVIOR OF BackgroundTask

        @Override
        public void run()
          {
            // Inherited behavior
            super.run();

            // If state information not yet present,
            if ((centerExpns == null) || (lowerXformExpns == null)
                    || (upperXformExpns == null) || (range == null))
              {
                // Lock the dataset
                final String lockHandle = getClass().getSimpleName();
                // The lock is released in the finally block, so it is freed even when the dialog
                // or loading throws.
                final OverlayLinesCustomizer dataset = session.getDocumentStore();
                try
                  {
                    // Get dataset lock (will block if unavailable)
                    dataset.requestLock (lockHandle);

                    // Show dialog to get sensitivity info from user
                    final SensitivityDialog dialog = new SensitivityDialog (session);
                    // The dataset lock is held while the dialog is open.
                    dialog.show();

                    // If dialog cancelled,
                    if (dialog.isCancelled())
                        setCancelled (true);
                    else
                        // Convert results to task-specific form
                        loadSensitivities (dialog.getResult());
                  }
                finally
                  {
                    // Release dataset lock
                    dataset.releaseLock (lockHandle);
                  }
                }
           // If the dialog was cancelled, finish has already been called and nothing is applied.
           if (!isCancelled())
                {
                // Apply all changes (saving originals) in the JavaFX thread
                FxThread.runNowOrWait (this::applyChanges);
                }
          }

        // PRIVATE

        // Translates parameter map supplied by dialog to task-specific form
        private void loadSensitivities (ClusterSnapshot parms)
          {
            // Load center expression map
            final DecimalFormat formatter = new DecimalFormat ("0", DecimalFormatSymbols.getInstance (Locale.ROOT));
            // With exactly seven fraction digits, every offset is written at the same width, for
            // example 0.0123 becomes "0.0123000".
            formatter.setMinimumFractionDigits (7);
            formatter.setMaximumFractionDigits (7);
            final Compound compound = session.getDocumentStore().getDataset();
            if (compound == null) throw new IllegalStateException();
            centerExpns = Maps.newHashMap();
            // Builds one center expression per peak, from the cluster's primary expression plus
            // that peak's offset from the cluster origin.
            for (int f = 0; f < parms.clusterCount(); f++)
              {
                // Get cluster expression and origin
                final Expression clusterExpn = parms.getPrimary (f);
                final double origin = compound.getClusterOrigin (f);

                // Process each cell in cluster
                 for (int p = 0, lim = ((PeakClusterSet) compound).getPeakCount (f);
                        p < lim;
                        p++)
                  {
                    // Form resulting expression
                    final CellIndex cell = new CellIndex (f, p);
                    // The offset is relative to the cluster origin, so a peak at 3.2 in a cluster
                    // with origin 3.0 gets an offset of 0.2, written as "0.2000000".
                    final double offset = compound.getPosition (cell) - origin;
                    final Expression centerExpn = reformatExpn (Expression.parse
                            (StringUtils2.format (CustomizerMessages.phSensitivitiesCenterExpn$,
                                    clusterExpn.getExpressionString(),
                                    formatter.format (offset))),
                            formatter);
                    assert centerExpn != null;

                    // Add expression to map
                    centerExpns.put (cell, centerExpn);
                  }
              }

            // Load transform expression maps
            lowerXformExpns = Maps.newHashMap();
            upperXformExpns = Maps.newHashMap();
            // Each cluster gets a lower and an upper transform expression, keyed by cluster index,
            // taken from the secondary and tertiary expressions.
            for (int f = 0; f < parms.clusterCount(); f++)
              {
                // Create expressions
                final Expression lowerExpn = Expression.parse (StringUtils2.format (CustomizerMessages.phSensitivitiesXformExpn$,
                        parms.getSecondary(f).getExpressionString()));
                final Expression upperExpn = Expression.parse (StringUtils2.format (CustomizerMessages.phSensitivitiesXformExpn$,
                        parms.getTertiary(f).getExpressionString()));
                assert lowerExpn != null && upperExpn != null;

                // Save expressions in maps
                lowerXformExpns.put (f, lowerExpn);
                upperXformExpns.put (f, upperExpn);
              }

            // Load range information
            range = parms.getRange();
            assert range != null;
        }

        // Applies parameter changes
        private void applyChanges()
          {
            // Insure running in JavaFX thread
            FxThread.assertThread (true);

            // Check inputs
            assert centerExpns != null;
            // These are filled by loadSensitivities on the first run, or by the previous
            // applyChanges when undoing or redoing.
            assert lowerXformExpns != null;
            assert upperXformExpns != null;
            assert range != null;

            // Apply center statistic changes, tracking original state
            final Compound compound = session.getDocumentStore().getDataset();
            if (compound == null) throw new IllegalStateException();
            // The current values are recorded before each change so the task can later restore
            // them.
            final Map<CellIndex, Expression> undoCenters = Maps.newHashMap();
            for (Map.Entry<CellIndex, Expression> entry : centerExpns.entrySet())
              {
                // Get parameters
                CellIndex cell = entry.getKey();
                final int clusterIdx = cell.getClusterIndex();
                final int peakIdx = cell.getPeakIndex();
                Expression expn = entry.getValue();
                assert expn != null;

                // Save current value
                undoCenters.put (cell, ((PeakClusterSet) compound).getPosition (clusterIdx, peakIdx));

                // Apply new value
                compound.setPosition (clusterIdx, peakIdx, expn);
              }

            // Apply lower transform statistic changes, tracking original state
            final Map<Integer, Expression> undoLowers = Maps.newHashMap();
            for (Map.Entry<Integer, Expression> entry : lowerXformExpns.entrySet())
              {
                // Get parameters
                Integer clusterIdx = entry.getKey();
                Expression expn = entry.getValue();
                assert expn != null;

                // Save current value
                undoLowers.put (clusterIdx, compound.getLowerXformExpn (clusterIdx));

                // Apply new value
                compound.setLowerXformExpn (clusterIdx, expn);
              }

             // Apply upper transform statistic changes, tracking original state
            final Map<Integer, Expression> undoUppers = Maps.newHashMap();
            for (Map.Entry<Integer, Expression> entry : upperXformExpns.entrySet())
              {
                // Get parameters
                final Integer clusterIdx = entry.getKey();
                final Expression expn = entry.getValue();
                assert expn != null;

                // Save current value
                undoUppers.put (clusterIdx, compound.getUpperXformExpn (clusterIdx));

                // Apply new value
                compound.setUpperXformExpn (clusterIdx, expn);
              }

            // Update mass range, saving old value
            final DoubleRange oldRange = compound.getRange();
            // Captures the old range before it is replaced, so undo can restore it.
            compound.setRange (range);

            // Change state to hold redo inputs
            centerExpns = undoCenters;
            // The fields now hold the old values, so the next run applies them and swaps the state
            // back; this one method serves for apply, undo and redo.
            lowerXformExpns = undoLowers;
            upperXformExpns = undoUppers;
            range = oldRange;

            // Mark dataset as changed
            session.getDocumentStore().setModified (true);
        }

        // Reformats the numeric suffix, if any, of a valid expression to cause realignment
        private static Expression reformatExpn (Expression expn, DecimalFormat formatter)
          {
            // Check parameters
            if (expn == null || formatter == null) throw new IllegalArgumentException();

            // Default result is original expression
            Expression outExpn = expn;

            // Does the expression appear to end with a numeric after its last closing parenthesis?
            final String exprnStr = expn.getExpressionString();
            // The text after the last ')' is treated as a possible numeric suffix; with no ')' the
            // expression is returned unchanged.
            final int offsetPos = exprnStr.lastIndexOf(')') + 1;
            if (offsetPos == 0) return outExpn;
            double offset = Double.NEGATIVE_INFINITY;
            // Only a suffix longer than one character is evaluated.
            if (offsetPos < exprnStr.length() - 1)
              {
                final Expression offsetExpn = Expression.parse (exprnStr.substring (offsetPos, exprnStr.length()));
                // A suffix that contains variables, or that fails to evaluate, leaves offset at
                // negative infinity, which means "keep the original expression".
                if (offsetExpn != null && !offsetExpn.hasVariables())
                    try
                      {
                        offset  = offsetExpn.evaluateValidated (null, false, false, true, true, true);
                      }
                    catch (ModelException ex)
                      {
                        offset = Double.NEGATIVE_INFINITY;
                      }
              }

            // If numeric suffix to be readded,
            if (!Double.isInfinite (offset))
              {
                // Create new expression
                final Expression tmpExprn = Expression.parse (exprnStr.substring (0, offsetPos)
                        + (offset < 0 ? " - " : " + ")
                        + formatter.format (Math.abs (offset)));
                // If the rebuilt text fails to parse, the original expression is kept.
                if (tmpExprn != null) outExpn = tmpExprn;
              }

            // Return result
            return outExpn;
        }

        // OVERRIDDEN BEHAVIOR OF Command

        @Override
        public Command createInverse()
          {
            // Condition command state
            assert !isCancelled();
            // A copy is only valid once the state has been loaded; it shares the same maps and
            // range, not copies of them.
            assert centerExpns != null;
            assert lowerXformExpns != null;
            assert upperXformExpns != null;
            assert range != null;

            // Copy command
            return new SensitivityUndoTask (
                    session, centerExpns, lowerXformExpns, upperXformExpns,
                        range, !isUndo());
            }

    } // end class SensitivityUndoTask
