/*
 * Proposes a new spectrum pH from the pH-dependent peak clusters and, once the user confirms a
 * value, applies it through a PhChangeCommand. run() holds the model lock for its whole body. It
 * picks clusters from the selection (clusters, else compounds, else all), filters them, and
 * computes a suggested pH, either by a two-peak spacing search or by a weighted scan over pH 2 to
 * 9. buildClusterMap then derives a best pH and sensitivity per cluster to fill clusterTable,
 * which the inner PhDialog shows above its pH field. The table must be filled before the dialog is
 * built, because buildContent adds it only when it has rows.
 */
package bratenia.ccma.adjust.command;

import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.experiment.NumberRange;
import bratenia.ccma.experiment.PhValue;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.key.ClusterKey;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.controls.ShortcutTableView;
import bratenia.ccma.rangefield.NumberField;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.ui.input.UiScale;
import bratenia.ccma.dualist.MessageLevel;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.cache.CompoundCache;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.StringUtils2;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.expression.ModelException;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Proposes a pH for the spectrum from its pH-sensitive clusters and applies
 * the pH the user picks in the dialog.
 */
public final class PhOptimizeTask extends BackgroundTask
{
  /**
   * Window whose model supplies the spectrum, meta profile, selections and lock, and whose stage
   * parents both dialogs; checked non-null in the constructor.
   */
  private final ProfilerWindow project;
  
  /**
   * One row of the cluster table; inner (non-static) only because it is declared here, it reads no
   * outer state.
   */
  public class ClusterEntry
  {
    private String compoundName;
    private int clusterId;
    private Double bestPh;
    private DoubleRange validPhRange;
    private Double delta;
    
    public ClusterEntry(String nm, int id, double ph, DoubleRange range, double delta)
    {
      compoundName = nm;
      clusterId = id;
      bestPh = ph;
      validPhRange = range;
      this.delta = delta;
    }
    
    // getters read by the table's PropertyValueFactory columns
    public String getCompoundName()
    {
      return compoundName;
    }
    
    /**
     * The getter names must match the property strings given to PropertyValueFactory in run(),
     * e.g. "clusterID" finds getClusterID and "bestpH" finds getBestpH; renaming one without the
     * other leaves that column empty.
     */
    public int getClusterID()
    {
      return clusterId;
    }
    
    public Double getBestpH()
    {
      return bestPh;
    }
    
    public DoubleRange getValidpHRange()
    {
      return validPhRange;
    }
    
    public Double getDelta()
    {
      return delta;
    }
  }
  
  /**
   * Filled by run() before PhDialog is shown and read by buildContent to decide whether the table
   * is part of the dialog.
   */
  private ShortcutTableView<ClusterEntry> clusterTable;
  
  public PhOptimizeTask(ProfilerWindow project)
  {
    super(false, false);
    clusterTable = new ShortcutTableView<>();
    
    // Guava throws NullPointerException here for a null window.
    Preconditions.checkNotNull(project);
    this.project = project;
  }
  
  @Override
  public void run()
  {
    super.run();
    // The class name serves as the lock owner, and the same string releases the lock in the
    // finally block.
    String myLock = getClass().getName();
    project.getModel().requestLock(myLock);
    Spectrum2 spectrum = project.getModel().getSpectrum();
    MetaProfile mp = project.getModel().getMetaProfile();
    // Kept unchanged: it is the fallback suggestion and the old pH handed to the command.
    double initialPh = spectrum.getPhValue().getValue();
    double currentPh = initialPh;
    double bestPh = currentPh;
    try
    {
      OverlaySettings overlaySettings = project.getModel();

      // Starts empty, so the addAll test below is true exactly when at least one cluster is
      // selected.
      Set<ClusterKey> workingKeySet = new HashSet<>();

      // (1) clusters selected in the clusters table are used first
      //
      if (workingKeySet.addAll(overlaySettings.getSelectedClusters())) {}
      
      // (2) if no clusters are selected, use the clusters of the compounds
      // selected in the compounds table
      //
      else {
        // Reached only when the selected-cluster set was empty; clusters from several selected
        // compounds are merged, and the set drops duplicate keys.
        Set<Compound> selected = overlaySettings.getSelectedCompounds();
        if (selected.size() > 0) {
          for (Compound cpd : selected) {
            workingKeySet.addAll(mp.getClustersFor(cpd).keySet());
          }
        }
        
        // (3) if no compounds are selected either, all clusters are considered
        //
        else {
          workingKeySet.addAll(mp.getAllClusters().keySet());
        }
      }

      // trim the set for peaks that
      { // (1) don't have an assigned concentration
        // The filters run in this order because the later ones cast the compound-model entry and
        // call methods on it, so clusters with no entry must already be removed by the null check
        // before the units and fixed checks run.
        workingKeySet.removeIf(k->mp.getConcentration(k.getCluster()).equals(Concentration.UNDEFINED));
        workingKeySet.removeIf(k->mp.getConcentration(k.getCluster()).equals(Concentration.ZERO));

        // (2) are not part of the current compounds
        //
        workingKeySet.removeIf(k->overlaySettings.getCompoundModel().getEntry(k.getCluster()) == null);
        
        // (3) don't have pH units
        //
        workingKeySet.removeIf(k->
          !((Compound) overlaySettings.getCompoundModel()
          .getEntry(k.getCluster()))
          .getHeight(k.getIndex(), 0)
          .getUnits().contains("ph")
        );

        // (4) belong to Citrate
        //
        workingKeySet.removeIf(k->"Citrate".equals(k.getCluster().getName()));
        
        // (5) are fixed (excluded from moving) in the compound model
        //
        workingKeySet.removeIf(k->((Compound) overlaySettings.getCompoundModel().getEntry(k.getCluster())).isFixed(k.getIndex()));
      }
      
      // May be zero after filtering; then no pH is computed, noSuggestion stays true and the
      // warning is shown.
      int sz = workingKeySet.size();
      
      boolean noSuggestion = true;
      
      if (sz > 0)
      {
        // two clusters of the same compound: find the pH that keeps the
        // spacing between their peaks unchanged
        //
        if (workingKeySet.stream().map(k->k.getCluster()).collect(Collectors.toSet()).size() == 1
            && sz == 2
            && project.getProfileSettings().isPairwiseEnabled())
        {
          // Taken only when all keys share one cluster, there are exactly two of them and the
          // pairwise setting is on; buildClusterMap tests the same three conditions, so the table
          // matches the method that produced the pH.
          Log.logObject("using new pH determination from 2 clusters of the same compound");
          List<ClusterKey> workingListList = workingKeySet.stream().collect(Collectors.toList());
          
          CompoundCache cache = overlaySettings.getCompoundModel();
          Compound from = cache.getEntry(workingListList.get(0).getCluster());
          // The search sets the pH and reapplies the spectrum many times, so it runs on a Compound
          // and a Spectrum2 newly built from the cached ones, with the current spectrum applied
          // first so the starting spacing is measured at the current pH.
          Compound fromCpd = new Compound(from);
          fromCpd.applySpectrum(spectrum);
          
          // The HashSet gives no fixed order, but the spacing is an absolute difference, so
          // swapping the two indices gives the same result.
          int index0 = workingListList.get(0).getIndex();
          int index1 = workingListList.get(1).getIndex();
          Spectrum2 shiftedSpectrum = new Spectrum2(spectrum);
          double gapPh = findPhBalancingPeaks(shiftedSpectrum, fromCpd, index0, index1);
          Log.logObject("best optimizedpH pH= " + gapPh);
          bestPh = gapPh;
        }
        else
        {
          // Result is rounded to two decimals; if no cluster contributes at any pH it falls back
          // near the spectrum's current pH.
          bestPh = optimizePh(workingKeySet, overlaySettings.getCompoundModel(), spectrum, mp);
          Log.logObject("by minimizing transforms found optimizedpH=  " + bestPh);
        }

        // only to create the cluster table -- doesn't determine the pH
        final SortedMap<Double[],ClusterEntry> cSorted = buildClusterMap(
            workingKeySet,
            overlaySettings.getCompoundModel(),
            overlaySettings.getSpectrum(),
            bestPh);

        // With the descending comparator, headMap of this key holds only entries whose sensitivity
        // is strictly above 0.001; the second element is never compared. For example 0.030 is
        // kept, while 0.001 and 0.0005 are dropped.
        final Double[] zeroSensitivityKey = new Double[] { 0.001, Double.POSITIVE_INFINITY, };
        TableColumn<ClusterEntry, String> colCompound = new TableColumn<>(ProfilerMessages.compoundColumn$);
        TableColumn<ClusterEntry, Integer> colId = new TableColumn<>(ProfilerMessages.clusterIDColumn$);
        TableColumn<ClusterEntry, Double> colBestPh = new TableColumn<>(ProfilerMessages.bestpHColumn$);
        TableColumn<ClusterEntry, DoubleRange> colValidRange = new TableColumn<>(ProfilerMessages.validRangeColumn$);
        TableColumn<ClusterEntry, Double> colDeltaSensitivity = new TableColumn<>(ProfilerMessages.sensitivityColumn$);
        // Property strings are resolved to getters by name on ClusterEntry.
        colCompound.setCellValueFactory(new PropertyValueFactory<ClusterEntry,String>("compoundName"));
        colId.setCellValueFactory(new PropertyValueFactory<ClusterEntry, Integer>("clusterID"));
        colBestPh.setCellValueFactory(new PropertyValueFactory<ClusterEntry, Double>("bestpH"));
        colValidRange.setCellValueFactory(new PropertyValueFactory<ClusterEntry, DoubleRange>("validpHRange"));
        colDeltaSensitivity.setCellValueFactory(new PropertyValueFactory<ClusterEntry, Double>("delta"));
        // cells for the pH values
        colBestPh.setCellFactory(col -> new TableCell<ClusterEntry, Double> () {
            @Override
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                // Empty or reused cells must clear their text, otherwise a recycled cell keeps
                // showing the previous row's value.
                if (val != null && !empty) {
                  setText(String.format("%.2f", val));
                } else {
                  setText(null);
                }
            }
        });
        // cells for the valid pH ranges
        colValidRange.setCellFactory(col -> new TableCell<ClusterEntry, DoubleRange> () {
          @Override
          protected void updateItem(DoubleRange val, boolean empty) {
              super.updateItem(val, empty);
              if (val != null && !empty) {
                  setText(val.formatRounded());
              } else {
                setText(null);
              }
          }
        });
        // cells for the sensitivity values
        colDeltaSensitivity.setCellFactory(col -> new TableCell<ClusterEntry, Double> () {
            @Override
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                if (val != null && !empty) {
                   setText(String.format("%.3f", val)); 
                } else {
                    setText(null);
                }
            }
        });
        
        // Columns are added on each call of run(), so the table starts without columns.
        clusterTable.getColumns().add(colCompound);
        clusterTable.getColumns().add(colId);
        clusterTable.getColumns().add(colBestPh);
        clusterTable.getColumns().add(colValidRange);
        clusterTable.getColumns().add(colDeltaSensitivity);
        clusterTable.getItems().addAll(cSorted.headMap(zeroSensitivityKey).values());
        // Even when a pH was computed, it counts as no suggestion if no cluster reaches the
        // sensitivity threshold, and the initial pH is offered instead.
        noSuggestion = cSorted.headMap(zeroSensitivityKey).values().size() == 0;
      }
      
      // Also true when no cluster survived the filters.
      if (noSuggestion) {
        MessageDialog.showMessage(project.getStage(),
            ProfilerMessages.printf(ProfilerMessages.nopHSuggestionMessage$, initialPh),
            ProfilerMessages.proposepH$,
            MessageDialog.warningIcon,
            true);
        bestPh = initialPh;
      }
      
      // The dialog starts at the suggestion; its result is read right after show returns.
      ButtonDialog<Double> dialog = new PhDialog(bestPh).show();
      if (dialog.isCancelled()) {
        setCancelled(true);
      } else {
        currentPh = dialog.getResult();
        // A NaN result is treated like a cancel.
        if (Double.isNaN(currentPh)) {
          setCancelled(true);
        }
        
        // picking the current pH changes nothing
        if (currentPh == project.getModel().getSpectrum().getPhValue().getValue()) {
          setCancelled(true);
        }
      }
      
      if (!isCancelled())
      {
        // Captured before the command runs and restored after it, so the active set is the same as
        // before the pH change.
        final Set activeCset = overlaySettings.getActiveCsets();
        // the command takes the pH's uncertainty after each pH; the change keeps it
        final double originalPh = overlaySettings.getSpectrum().getPhUncertainty();
        double targetPh = originalPh;
        
        PhChangeCommand command = PhChangeCommand.create(project, initialPh, originalPh, currentPh, targetPh);
        // Runs the command and waits for it to finish before the active set is restored.
        project.invokeAndWait(command);
        overlaySettings.setActiveCsets(activeCset);
      }
    }
    finally
    {
      // Released on every path, including cancellation and exceptions thrown by the search or the
      // dialog.
      project.getModel().releaseLock(myLock);
    }
  }
  
  
  /**
   * Finds the pH in the compound's range at which the cluster's peak position is closest to pH_0
   * (a peak value, not a pH), by evaluating the compound at each candidate pH; it changes the pH
   * of both arguments, so callers pass working objects.
   */
  public static double findPhMatching(
      Spectrum2 shiftedSpectrum,
      Compound compound,
      int clusterIndex,
      double pH_0)
  {
    double bestPh = 0;
    double bestDelta = Double.POSITIVE_INFINITY;
    double lastDelta = 0.0;
    DoubleRange range = compound.getRange();
    double minPh = range.lowerValue();
    double maxPh = range.upperValue();
    double dstStep = 0.1;
    // scan the range, then scan again with a ten times finer step around the best pH
    do
    {
      // First pass: step 0.1 over the whole range. After it the window becomes best ± 0.05 and the
      // step becomes 0.01; then the step drops to 0.001 and the loop stops, so there are exactly
      // two passes. Example: best 5.3 first, then 5.25 to 5.35 in steps of 0.01.
      for (double ph = minPh; ph <= maxPh; ph += dstStep) {
        shiftedSpectrum.setPhValue(new PhValue(ph));
        compound.applySpectrum(shiftedSpectrum);
        double Y_0 = compound.getPeakValue(clusterIndex);
        
        final double dy_0 = Math.abs(pH_0 - Y_0);
        // Strict less-than keeps the lowest pH among equal distances.
        if (Math.abs(pH_0 - Y_0) < bestDelta) {
          bestDelta = dy_0;
          bestPh = ph;
        }
      }
      
      // The window is centred on the best pH of the finished pass for the next, finer pass.
      minPh = bestPh - dstStep / 2;
      maxPh = bestPh + dstStep / 2;
      dstStep /= 10;
    }
    while (dstStep >= 0.01);

    return bestPh;
  }
  
  /**
   * Finds the pH at which the spacing between two peaks of one compound equals their spacing
   * before the scan, using the same two-pass 0.1 then 0.01 search as findPhMatching; the compound
   * and spectrum passed in are modified.
   */
  public static double findPhBalancingPeaks(Spectrum2 shiftedSpectrum, Compound compound, int clusterIndex0, int clusterIndex1)
  {
    double bestPh = 0;
    double bestDelta = Double.POSITIVE_INFINITY;
    double lastDelta = 0.0;
    // Measured from the compound as the caller left it, before the null meta profile is applied
    // and before any pH is set.
    double initialGap = Math.abs(compound.getPeakValue(clusterIndex1) - compound.getPeakValue(clusterIndex0));
    DoubleRange range = compound.getRange();
    double minPh = range.lowerValue();
    double maxPh = range.upperValue();
    double dstStep = 0.1;
    // Called with a null MetaProfile before scanning, as buildClusterMap also does before its
    // evaluations.
    compound.applyMetaProfile((MetaProfile)null);
    // scan the range, then scan again with a ten times finer step around the best pH
    do
    {
      for (double ph = minPh; ph <= maxPh; ph += dstStep) {
        shiftedSpectrum.setPhValue(new PhValue(ph));
        compound.applySpectrum(shiftedSpectrum);
        double Y_0 = compound.getPeakValue(clusterIndex0);
        double Y_1 = compound.getPeakValue(clusterIndex1);
        
        final double currentGap = Math.abs(Y_0 - Y_1);
        // Example: initial gap 0.120 and gap 0.118 at pH 6.4 give a distance of 0.002; the pH with
        // the smallest distance wins.
        if (Math.abs(initialGap - currentGap) < bestDelta) {
          bestDelta = Math.abs(initialGap - currentGap);
          bestPh = ph;
        }
      }
      
      minPh = bestPh - dstStep / 2;
      maxPh = bestPh + dstStep / 2;
      dstStep /= 10;
    }
    while (dstStep >= 0.01);
    
    return bestPh;
  }

  
  /**
   * Returns the table rows keyed by {sensitivity, pH} in descending sensitivity; the pH it records
   * per cluster is for display only, and run() keeps the pH it computed itself.
   */
  private SortedMap<Double[],ClusterEntry> buildClusterMap(
      Set<ClusterKey> clusterNameSubSet,
      CompoundCache cache,
      Spectrum2 s0,
      double targetPh)
  {
    // keys sort by descending sensitivity
    TreeMap<Double[],ClusterEntry> cSorted = new TreeMap<>(
        new Comparator<Double[]>() {
          public int compareKeys(final Double[] k0, final Double[] k1) {
            // Only the first element is compared, so two keys with the same sensitivity are the
            // same map key and the later put replaces the earlier entry.
            return k1[0].compareTo(k0[0]);
          }

          @Override
          public int compare(Double[] o1, Double[] o2) {
            return compareKeys(o1, o2);
          }
        });
    
    // One working spectrum is shared by all clusters in the loop below, and each cluster leaves
    // its pH changed.
    final Spectrum2 workingSpectrum = new Spectrum2(s0);
    // two clusters of the same compound: their sensitivity is the change of
    // their spacing over +/- 0.1 pH around the target pH
    //
    if (clusterNameSubSet.stream().map(k->k.getCluster()).collect(Collectors.toSet()).size() == 1
        && clusterNameSubSet.size() == 2
        && project.getProfileSettings().isPairwiseEnabled())
    {
      List<ClusterKey> workingListList = clusterNameSubSet.stream().collect(Collectors.toList());

      Compound from = cache.getEntry(workingListList.get(0).getCluster());
      Compound fromCpd = new Compound(from);
      fromCpd.applySpectrum(s0);

      double initialPh = targetPh;

      fromCpd.applyMetaProfile((MetaProfile)null);
      
      // Rows are the pH values targetPh - 0.1 and targetPh + 0.1, columns are the two clusters'
      // peak values.
      double[][] phY = new double[2][2];
      double phMid = targetPh;
      double phStride = 0.2;
      double phMin = phMid - 0.1;
      double phMax = phMid + 0.1;
      int iph = 0;
      // The counter, not the pH, ends the loop, so exactly two pH values are evaluated despite
      // floating-point steps.
      for (double ph = phMin; iph < 2; ph += phStride)
      {
        workingSpectrum.setPhValue(new PhValue(ph));
        fromCpd.applySpectrum(workingSpectrum);
        for (int ip = 0; ip < 2; ip += 1) {
          int index = workingListList.get(ip).getIndex();
          double yValue = fromCpd.getPeakValue(index);
          phY[iph][ip] = yValue;
        }
        iph += 1;
      }
      
      double d00 = Math.abs(phY[0][0] - phY[0][1]);
      double d10 = Math.abs(phY[1][0] - phY[1][1]);
      // Sensitivity is the change in spacing across the 0.2 pH window; e.g. spacings 0.050 and
      // 0.062 give 0.012.
      double maxDelta = Math.abs(d00 - d10);
      
      workingListList.forEach(k->{
        String name = from.getName();
        ClusterEntry entry = new ClusterEntry(
            StringUtils2.truncate(name, 22, true),
            k.getIndex(),
            initialPh,
            from.getRange(),
            maxDelta);
        
        // on the chance that two clusters have exactly the same magnitude, add a
        // tiny offset so that putting it into the map doesn't discard it
        //
        double offset = 1e-7 + Math.random() * 9e-7;
        // The offset lies between 1e-7 and 1e-6, far below the 0.001 threshold and the three
        // decimals shown.
        SortedMap<Double[],ClusterEntry> sorted = cSorted;
        // Both rows show the target pH as best pH, since the pair has one common value.
        Double[] key = {maxDelta + offset, initialPh, };
        sorted.put(key, entry);
      });
    }
    else
    {
      clusterNameSubSet.forEach(k->
      {
        int index = k.getIndex();
        Compound from = cache.getEntry(k.getCluster());
        // Clusters with no cached compound or without pH units get no row.
        if (from == null)
        { return; }

        // only do this for clusters that have pH specific sensitivity
        //
        String uints = from.getHeight(index, 0).getUnits();
        if (uints.contains("ph") == false)
        { return; }
        
        final Compound fromCpd = new Compound(from);
        fromCpd.applySpectrum(workingSpectrum);

        Spectrum2 s1 = workingSpectrum;
        fromCpd.applyMetaProfile((MetaProfile)null);
        // Read from the cached compound, not the working copy, so the search looks for the pH that
        // reproduces the cached peak position.
        double _Ph_0 = from.getPeakValue(index);
        double bestPh = findPhMatching(s1, fromCpd, index, _Ph_0);
        
        // Sensitivity is the peak shift over targetPh ± 0.1; e.g. peaks 7.12 and 7.15 give 0.030,
        // shown as "0.030".
        workingSpectrum.setPhValue(new PhValue(targetPh - 0.1));
        fromCpd.applySpectrum(workingSpectrum);
        double Y0 = fromCpd.getPeakValue(index);
        workingSpectrum.setPhValue(new PhValue(targetPh + 0.1));
        fromCpd.applySpectrum(workingSpectrum);
        double Y1 = fromCpd.getPeakValue(index);
        double bestDelta = Math.abs(Y1 - Y0);
        
        final int fIndex = index;
        // No offset here, so clusters with equal sensitivity collide as described for the
        // comparator.
        Double[] newKey = { bestDelta, bestPh, };
        cSorted.put(newKey,
              new ClusterEntry(StringUtils2.truncate(from.getName(), 22, true), fIndex, bestPh, from.getRange(), bestDelta));
      });
    }
    
    return cSorted;
  }

  /**
   * Finds the pH that best fits the given pH-sensitive clusters, using the
   * compounds of the cache.
   */
  static
  public double optimizePh(
      Set<ClusterKey> clusterNameSubSet,
      CompoundCache cache,
      Spectrum2 s0,
      MetaProfile mp)
  {
    // One entry per compound key; several clusters of one compound share it, and clusters missing
    // from the cache are skipped here and again by the null check in optimizePhFromMap.
    Map<CompoundKey,Compound> compoundCacheMap = new HashMap<>();
    for(ClusterKey k : clusterNameSubSet) {
      Compound from = cache.getEntry(k.getCluster());
      if (from == null)
      { continue; }
      compoundCacheMap.put(k.getCluster().getKey(), from);
    }
    
    return optimizePhFromMap(clusterNameSubSet, compoundCacheMap, s0, mp);
  }
  
  /**
   * Scans pH 2 to 9 (step 0.1, then 0.01 around the best value) for the pH
   * whose sensitivity-weighted squared peak shifts are smallest; the result
   * is rounded to two decimals.
   */
  public static double optimizePhFromMap(
      Set<ClusterKey> clusterNameSubSet,
      Map<CompoundKey,Compound> map,
      Spectrum2 s0,
      MetaProfile mp)
  {
    // Fixed scan range regardless of the compounds' own ranges, which are applied per cluster
    // below.
    final DoubleRange phRange = new DoubleRange(2.0, 9.0);
    double[] subStrides = { 0.1, 0.01, };
    
    double phMin = phRange.lowerValue();
    double phMax = phRange.upperValue();
    double dyBest = Double.POSITIVE_INFINITY;
    // Returned (rounded) if no pH ever gives a positive total.
    double phBest = s0.getPhValue().getValue();

    for (double bigstride : subStrides)
    {
      // For the second stride the bounds come from the first pass, so it scans phBest ± 0.05 in
      // steps of 0.01.
      for (double ph = phMin; ph <= phMax; ph += bigstride) {
        double dy = 0.0;
        
        for(ClusterKey clusterKey : clusterNameSubSet) {
          final int index = clusterKey.getIndex();
          final Compound cpd = map.get(clusterKey.getCluster().getKey());
          if (cpd == null) {
            continue;
          }
          
          DoubleRange phRange_xPmax = cpd.getRange();
          DoubleRange phRange_onePnt4_to_xPmaxMinus_one_Pnt4
          = new DoubleRange(
              phRange_xPmax.lowerValue() + 0.2,
              phRange_xPmax.upperValue() - 0.2
          );
          // A cluster adds nothing at pH values within 0.2 of either end of its compound's range,
          // e.g. range 3.0 to 8.0 counts only 3.2 to 7.8.
          if (!phRange_onePnt4_to_xPmaxMinus_one_Pnt4.contains(ph)) {
            continue;
          }
          
          // only clusters with pH units are sensitive to pH
          //
          String uints = cpd.getHeight(index, 0).getUnits();
          if (uints.contains("ph") == false) {
            continue;
          }

          double originalY = cpd.getPeakValue(index);
          double adjustment = originalY - mp.getFactor(clusterKey).getValue();
          int peakCount = cpd.getPeakCount(index);
          // Uses the middle peak of the cluster, e.g. index 2 of 5 peaks or index 2 of 4.
          int half_i = (int)Math.floor(peakCount * .50d);

          try {
            // After this, originalY - big reduces to factor + h(current pH) - h(ph), so the term
            // is smallest where the transform's shift from the current pH equals the cluster's
            // factor; e.g. factor 0.02 and shift 0.015 give 2.5e-5 before weighting.
            adjustment -= cpd.getHeight(index, half_i).evaluate("ph", s0.getPhValue().getValue());
            double big = adjustment + cpd.getHeight(index, half_i).evaluate("ph", ph);
            double small = adjustment + cpd.getHeight(index, half_i).evaluate("ph", ph - 0.1);
            // The adjustment cancels here, so dph is the transform's change over ph ± 0.1, its
            // local sensitivity.
            double dph = Math.abs(adjustment + cpd.getHeight(index, half_i).evaluate("ph", ph + 0.1) - small);

            // weight the squared shift by the cluster's sensitivity at this pH
            if (dph >= 1e-3)
            {
              // Clusters whose transform changes by less than 0.001 over that window are left out
              // of the total.
              dy += Math.pow(originalY - big, 2.0) * dph;
            }
          } catch(ModelException x) {
            // a transform that can't be evaluated at this pH doesn't count
          }

        }
        
        // A total of exactly zero never wins, so pH values where no cluster contributes are never
        // chosen.
        if (dy < dyBest && dy > 0.0) {
          dyBest = dy;
          phBest = ph;
        }
      }
      
      phMin = phBest - bigstride / 2.0;
      // Window of one stride centred on the best pH, i.e. phBest ± stride/2.
      phMax = phMin + bigstride;
    }
    
    // Rounded to two decimals, e.g. 6.4399999 becomes 6.44.
    return Math.round(phBest * 100.0) / 100.0;
  }
  
  /**
   * Dialog asking the user for the new pH.
   */
  private class PhDialog extends ButtonDialog<Double> {
    /**
     * The field's text listener is kept so cleanup can remove the same instance.
     */
    private NumberField phField;
    private Number value;
    private ChangeListener<String> phListener;
    
    public PhDialog(Double initialValue) {
      super(project.getStage(), "pH Tool", null, true, true);
      // Stored until buildContent, where a NaN value is replaced by the current pH.
      value = initialValue;
    }
    
    @Override
    protected Region buildContent() {
      // Allows pH values from 0 to 14 only.
      NumberRange phRange = NumberRange.ofDouble(0.0, 14.0, 2, 3);
      phField = new NumberField(phRange);

      double currentPh = project.getModel().getSpectrum().getPhValue().getValue();
      
      // A NaN suggestion falls back to the spectrum's current pH.
      if (Double.isNaN(value.doubleValue())) {
        value = currentPh;
      }
      phField.setValue(value);
      phField.setPrefColumnCount(3);
      
      HBox phHBox = new HBox(UiScale.scale(0.5), new Node[] {
          new Label("Change pH from "
              + String.format("%.2f", currentPh)
              + "  to:"), phField, });
      phHBox.setAlignment(Pos.BASELINE_LEFT);
      phHBox.setPadding(new Insets(
          UiScale.scale(0.5),
          UiScale.scale(0.5),
          0.0,
          UiScale.scale(0.5)));
      
      VBox vboc;
      final MetaProfile mp = project.getModel().getMetaProfile();
      assert mp != null;
      
      String mpCoefficientName = "peak cluster positions:";
      // Only the caption changes with the pairwise setting; the table is the one run() filled.
      if (project.getProfileSettings().isPairwiseEnabled()) {
        mpCoefficientName = "difference in peak cluster positions:";
      }
      
      // The table is shown only when run() added rows, i.e. at least one cluster passed the
      // sensitivity threshold.
      if (clusterTable.getItems().size() > 0) {
        vboc = new VBox(
            UiScale.scale(0.5),
            new Node[] { 
                new Label("Proposed pH according to the current " + mpCoefficientName), 
                clusterTable, phHBox, });
      } else {
        vboc = new VBox(UiScale.scale(0.5), new Node[] { phHBox, });
      }

      vboc.setMinWidth(450.0);
      // attachListeners attaches the text listener, and the following call sets the OK button
      // state for the initial value before anything is typed.
      attachListeners();
      validatePh();
      return vboc;
    }
    
    @Override
    protected void cleanup() {
      // Detaches the text listener before the dialog is torn down.
      detachListeners();
      super.cleanup();
    }
    
    @Override
    protected void onButtonPressed(ButtonBase button) {
      // The OK button is enabled only when validatePh found a non-null value, so getValue is not
      // null here.
      if (button == getOkButton()) {
        setResult(Double.valueOf(phField.getValue().doubleValue()));
        close(false);
      } else {
        // Any other button gives a null result, and run() sees the dialog as cancelled.
        setResult(null);
        close(true);
      }
    }

    // re-validates the input whenever the text changes
    private void attachListeners() {
      phListener = (obv, s0, s1) -> validatePh();
      phField.textProperty().addListener(phListener);
    }

    // detaches the text listener
    private void detachListeners() {
      phField.textProperty().removeListener(phListener);
    }
    
    // validates the input and enables the OK button only for a new, valid pH
    private void validatePh() {
      boolean disable = false;
      final Number v = phField.getValue();
      String msg = null;
      if (v != null) {
        // Exact double comparison with the current pH; the same test in run() catches a value
        // equal to it.
        disable = v.doubleValue() == project.getModel().getSpectrum().getPhValue().getValue();
        if (disable) {
          msg = "Keeping the pH value the same will have no effect";
          getButtonBar().setMessage(msg, MessageLevel.WARN);
        } else {
          getButtonBar().clearMessage();
        }
      } else {
        // A null value means the text cannot be parsed or is outside 0 to 14, and the field
        // supplies the error text.
        msg = phField.getErrorMessage(false);
        getButtonBar().setMessage(msg, MessageLevel.ERR);
        disable = true;
      }
      getOkButton().setDisable(disable);
    }
  }
  
  
}
