package bratenia.ccma.library;

import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.Rule;
import org.apache.commons.digester3.RuleSetBase;
import org.xml.sax.Attributes;

/**
 * Digester rules for the compounds of a library: each compound element gives a
 * {@link CompoundData}, each of its cluster elements a {@link ClusterData} and each of their peak
 * elements a {@link PeakData}. The records are added to the root list in document order (a
 * compound before its clusters, a cluster before its peaks), as {@link CompoundLibrary#build}
 * expects.
 */
final class LibraryDigesterRules extends RuleSetBase {

    static final String NAMESPACE = "bratenia:oddjob:library:1";

    @Override
    public String getNamespaceURI() {
        return NAMESPACE;
    }

    @Override
    public void addRuleInstances(final Digester digester) {
        final String compound = "*/compound";
        addInDocumentOrder(digester, compound, CompoundData.class);
        // A CallMethodRule fires when its element ends, so a compound's ccid is set only after its
        // clusters and peaks were already added to the root list.
        digester.addCallMethod(compound, "setCCID", 1);
        digester.addCallParam(compound, 0, "ccid");
        digester.addCallMethod(compound + "/name", "setName", 0);
        digester.addCallMethod(compound + "/inchi", "setInchi", 0);
        digester.addCallMethod(compound + "/smiles", "setSmiles", 0);
        digester.addCallMethod(compound + "/molecularWeight", "setMolecularWeight", 0);
        digester.addCallMethod(compound + "/libraryConcMM", "setLibraryConcExpnMM", 0);
        digester.addCallMethod(compound + "/transformGroup/clusterRef", "addClusterToCurrentTransformGroup", 0);
        // Fires when the transformGroup element ends, so it runs after every clusterRef call of
        // that group.
        digester.addCallMethod(compound + "/transformGroup", "closeCurrentTransformGroup");

        final String cluster = compound + "/cluster";
        addInDocumentOrder(digester, cluster, ClusterData.class);
        digester.addCallMethod(cluster, "setClusterID", 1);
        digester.addCallParam(cluster, 0, "clusterID");
        digester.addCallMethod(cluster + "/lowerTransformRangePPM", "setLowerTransformRangePPM", 0);
        digester.addCallMethod(cluster + "/upperTransformRangePPM", "setUpperTransformRangePPM", 0);

        final String peak = cluster + "/peak";
        addInDocumentOrder(digester, peak, PeakData.class);
        digester.addCallMethod(peak, "setPeakID", 1);
        digester.addCallParam(peak, 0, "peakID");
        digester.addCallMethod(peak + "/required", "setRequiredExpn", 0);
        digester.addCallMethod(peak + "/center", "setCenterExpn", 0);
        digester.addCallMethod(peak + "/height", "setHeightExpn", 0);
        digester.addCallMethod(peak + "/width", "setWidthExpn", 0);
    }

    /**
     * Creates an object of the class for each element matching the pattern and adds it to the root
     * list when the element starts, so records appear in document order.
     */
    static void addInDocumentOrder(final Digester digester, final String pattern, final Class<?> type) {
        // The create rule is registered before the list rule, so when the list rule's begin()
        // runs, the new object is already on top of the stack.
        digester.addObjectCreate(pattern, type);
        digester.addRule(pattern, new Rule() {
            @Override
            public void begin(final String namespace, final String name, final Attributes attributes) {
                // The digester's root must be a List before parsing starts; any other root fails
                // here with ClassCastException.
                final List<Object> root = getDigester().getRoot();
                root.add(getDigester().peek());
            }
        });
    }
}
