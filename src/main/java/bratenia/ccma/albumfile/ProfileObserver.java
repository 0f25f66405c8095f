package bratenia.ccma.albumfile;

import java.util.EventListener;

/**
 * Observes the changes of a pH level ({@link ClusterSet}) of a profile. The snapshots tell their
 * observers through the notification methods below; those that change the structure of a level
 * (multiplets added, removed or re-identified, couplings linked or unlinked) pass the change on
 * to the {@code on...} methods that observers override. Every method does nothing by default.
 */
public interface ProfileObserver extends EventListener {

    // ------------------------------------------------------------- structural changes

    /** A multiplet was added to the level. */
    default void onClusterAdded(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    /** The id of a multiplet of the level changed. */
    default void onClusterIdChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    /** A multiplet was removed from the level. */
    default void onClusterRemoved(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    /** All multiplets were removed from the level. */
    default void onClustersCleared(ClusterSet src) {
        // nothing to do by default
    }

    /** Two couplings were linked. */
    default void onLinkAdded(ClusterSet src, JLevel coupling1, JLevel coupling2) {
        // nothing to do by default
    }

    /** Two couplings were unlinked. */
    default void onLinkRemoved(ClusterSet src, JLevel coupling1, JLevel coupling2) {
        // nothing to do by default
    }

    /** A coupling of a multiplet changed; multiplicityChanged tells whether its multiplicity changed. */
    default void onCouplingChanged(ClusterSet src, Spectrum multiplet, JLevel coupling, boolean multiplicityChanged) {
        // nothing to do by default
    }

    /** All links between couplings were removed. */
    default void onLinksCleared(ClusterSet src) {
        // nothing to do by default
    }

    /** A coupling was inserted and its link must be brought up to date. */
    default void onCouplingInserted(ClusterSet src, JLevel coupling) {
        // nothing to do by default
    }

    // ------------------------------------------------------------- notifications

    default void multipletAdded(ClusterSet src, Spectrum multiplet) {
        // Overriding multipletAdded itself, rather than onClusterAdded, skips this forwarding
        // unless the override calls the default; the same holds for each notification in this
        // group.
        onClusterAdded(src, multiplet);
    }

    default void clusterIdChanged(ClusterSet src, Spectrum multiplet) {
        onClusterIdChanged(src, multiplet);
    }

    default void multipletRemoved(ClusterSet src, Spectrum multiplet) {
        onClusterRemoved(src, multiplet);
    }

    default void multipletsCleared(ClusterSet src) {
        onClustersCleared(src);
    }

    default void linkAdded(ClusterSet src, JLevel coupling1, JLevel coupling2) {
        onLinkAdded(src, coupling1, coupling2);
    }

    default void linkCreated(ClusterSet src, JLevel coupling1, JLevel coupling2) {
        // linkCreated and linkAdded both reach onLinkAdded, so one override receives links from
        // either path and cannot tell which one fired.
        onLinkAdded(src, coupling1, coupling2);
    }

    default void linkRemoved(ClusterSet src, JLevel coupling1, JLevel coupling2) {
        onLinkRemoved(src, coupling1, coupling2);
    }

    default void couplingChanged(ClusterSet src, Spectrum multiplet, JLevel coupling, boolean multiplicityChanged) {
        onCouplingChanged(src, multiplet, coupling, multiplicityChanged);
    }

    default void linksCleared(ClusterSet src) {
        onLinksCleared(src);
    }

    default void couplingInserted(ClusterSet src, JLevel coupling) {
        onCouplingInserted(src, coupling);
    }

    // ------------------------------------------------------------- value changes

    default void idChanged(ClusterSet src) {
        // nothing to do by default
    }

    default void phChanged(ClusterSet src) {
        // nothing to do by default
    }

    default void concentrationChanged(ClusterSet src) {
        // nothing to do by default
    }

    default void calciumChanged(ClusterSet src) {
        // nothing to do by default
    }

    default void calciumConcentrationChanged(ClusterSet src) {
        // An observer overriding calciumChanged receives both calcium notifications; overriding
        // only calciumConcentrationChanged takes it off that path.
        calciumChanged(src);
    }

    default void acquisitionChanged(ClusterSet src) {
        // nothing to do by default
    }

    default void acquisitionTimeChanged(ClusterSet src) {
        // Same pairing as calcium: acquisitionTimeChanged reaches acquisitionChanged only through
        // this default.
        acquisitionChanged(src);
    }

    /**
     * The multiplet and peak value changes from here on have no on... counterpart; observers
     * override these methods directly.
     */
    default void protonNumberChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void clusterCenterChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void clusterHeightChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void clusterWidthChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void transformWindowChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void exchangeFactorChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void aFactorChanged(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void t2Changed(ClusterSet src, Spectrum multiplet) {
        // nothing to do by default
    }

    default void peakAdded(ClusterSet src, Peak peak) {
        // nothing to do by default
    }

    default void peakUpdated(ClusterSet src, Peak peak) {
        // nothing to do by default
    }

    default void peakRemoved(ClusterSet src, Peak peak) {
        // nothing to do by default
    }
}
