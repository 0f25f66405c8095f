/*
 * Estimates a confidence interval for the concentration of each compound in the meta-profile and
 * sets its starred annotation from the relative standard error. The residual is the spectrum minus
 * the fitted sum from PeakOverlapTracker. For each cluster of a compound, its rendered peaks,
 * scaled to unit concentration, are compared with that residual over the cluster's ppm range. The
 * smallest per-cluster error becomes the standard deviation of a normal distribution centred on
 * the concentration, and its upper quantile gives the interval. All annotation writes happen
 * inside one mass update on the profile, which the finally block ends.
 */
package bratenia.ccma.ui.action.tasks;

import bratenia.ccma.cache.PeakOverlapTracker;
import bratenia.ccma.experiment.Concentration;
import bratenia.ccma.peak.model.PeakListBuilder;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.PageModel;
import bratenia.ccma.compound.PeakClusterSet;
import bratenia.ccma.cluster.key.CellIndex;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.overlay.OverlaySettings;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.log.Log;
import bratenia.utils.range.DoubleRange;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Compute confidence interval for all the metabolites of the meta-profile and star those whose relative standard
 * error is at most 2%. The {@link ProfilerWindow} must have a meta-profile associated with the current Spectrum2.
 *
 */
public final class ConfidenceIntervalTask extends BackgroundTask
{

    private final ProfilerWindow controller;
    /**
     * Two-sided confidence level, set to 0.95 by the constructor and not changed elsewhere in the
     * class.
     */
    private double confidenceLevel;

    public ConfidenceIntervalTask( ProfilerWindow controller )
    {
        super( false, true );

        if( controller == null )
        {
            throw new IllegalArgumentException();
        }

        this.controller = controller;
        confidenceLevel = .95;

    }

    @Override
    public void run()
    {
        super.run();

        OverlaySettings overlay = controller.getModel();
        Spectrum2 spectrum = overlay.getSpectrum();
        MetaProfile profile = overlay.getMetaProfile();

        // overall local variables
        double data;
        double[] spec_res; // residu

        double[] data_s = spectrum.getData();
        int _nbPt = data_s.length;

        spec_res = new double[_nbPt];

        // calculate the residu from the proper spectrum
        double[] res = new PeakOverlapTracker( spectrum, profile, true ).getValues();

        for( int i = 0; i < _nbPt; i++ )
        {
            // Residual at each point: the measured value minus the fitted profile sum. It is
            // shared by every compound and cluster below.
            spec_res[i] = data_s[i] - res[i];
        }

        // local variables calculated for each metabolite / conc
        double SX2;
        double SR2;
        int nbPeaks;

        // Mass update is ended after the loop, even when an exception occurs in between.
        profile.setMassUpdate( "ConfidenceIntervalMassUpdate", true );
        try
        {

        for( final Compound compound : profile.getConcs() )
        {

            final Compound _compound = overlay.getCompoundModel().lookup( compound );

            if( _compound == null )
            {
                Log.logObject( "------------ cannot find compound " + compound.getName() + " -----------" );
                continue;
            }

            Concentration conc = profile.getConcentration( compound );

            // A zero concentration would make the inverse below infinite, so such compounds are
            // skipped along with undefined ones.
            if( conc.getValue() == 0 || conc.isUndefined() )
            {
                Log.logObject( "----------skipping " + compound.getName() );
                continue;
            }

            nbPeaks = _compound.getClusterCount();
            double[] noise = new double[nbPeaks];

            for( int q = 0; q < nbPeaks; q++ )
            {

                double[] spec_data = new double[_nbPt];
                // Collects every peak index of cluster q, so the render below holds that cluster
                // alone.
                Set<CellIndex> ptset = new HashSet<>();

                for( int u = 0; u < ((PeakClusterSet) _compound).getPeakCount( q ); u++ )
                {
                    CellIndex p = new CellIndex( q, u );
                    ptset.add( p );
                }
                PeakListBuilder suml = new PeakListBuilder( _compound, spectrum, ptset, true );
                // Renders into spec_data through the one-element array, replacing its zeros.
                suml.render( false, new double[][] { spec_data } );

                // calculate sum of squares calculated/normalized/conc
                SX2 = 0.0d;
                // calculate sum of squares residu/normalized
                SR2 = 0.0d;

                double invConc = 1d / conc.getValue();

                for( int i = 0; i < spec_data.length; i++ )
                {
                    // Divides by the concentration, so SX2 is measured for a unit-concentration
                    // model.
                    data = spec_data[i] * invConc;
                    spec_data[i] = data;
                }

                DoubleRange linewidth_rang = ((PageModel) _compound).getRange( q, true );
                // Add the each point of the current spectrum
                int up_limit = (int) spectrum.ppmToPoint( linewidth_rang.upperValue() );
                int down_limit = (int) spectrum.ppmToPoint( linewidth_rang.lowerValue() );
                double nb_point = (down_limit - up_limit) + 1;

                for( int i = up_limit; i <= down_limit; i++ )
                {
                    SX2 += (spec_data[i] * spec_data[i]);
                    SR2 += (spec_res[i] * spec_res[i]);

                }

                // Computes SR2 / (SX2 · (n − 1)), which has the form of the variance of a
                // least-squares scale factor. For example, SR2 = 0.36, SX2 = 4 and 10 points give
                // 0.36 / 36 = 0.01, and its square root, 0.1, is stored.
                noise[q] = 1d / SX2 * SR2 / (nb_point - 1);
                noise[q] = Math.sqrt( noise[q] );

            }

            // The cluster with the smallest error sets the compound's standard deviation.
            double minStd = noise[0];

            for( int i = 1; i < _compound.getClusterCount(); ++i )
                minStd = Math.min( minStd, noise[i] );

            NormalDistribution normalDistrib = new NormalDistribution( conc.getValue(), minStd );

            // For a level of 0.95 this gives 0.975, the upper quantile of a two-sided interval.
            double alpha = 1d - (1d - confidenceLevel) / 2d;

            double QInvUpper = normalDistrib.inverseCumulativeProbability( alpha );

            // Half-width of the interval, about 1.96 standard deviations at 0.95. The lower bound
            // is clamped at zero, so it is never reported below zero.
            double t_int_upper = (QInvUpper - conc.getValue());
            double t_int_lower = Math.max( 0, conc.getValue() - t_int_upper );

            // Relative error in percent. For example, minStd 0.1 at concentration 5 gives exactly
            // 2, which still earns the star.
            double stdErr = (minStd / conc.getValue()) * 100d;

            Log.logObject( _compound.getName() + " conc= " + conc + " STD= " + minStd + "  LB= " + t_int_lower + " UB= " + QInvUpper + " " + stdErr + "  "
                    + (stdErr <= 2d) );

            // The result of withStarred is written back in both branches, so the flag is cleared
            // as well as set for each compound that reaches this point.
            Annotations annotations = profile.getAnnotations( compound );

            // star the compound when its relative standard error is at most 2%
            if( stdErr <= 2d )
                annotations = annotations.withStarred( true );
            else
                annotations = annotations.withStarred( false );

            profile.setAnnotations( compound, annotations );

        }

        }
        finally
        {
            profile.setMassUpdate( "ConfidenceIntervalMassUpdate", false );
        }
    }
}
