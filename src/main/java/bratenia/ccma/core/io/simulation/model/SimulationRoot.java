/*
 * Converts between a BoundedSpinSystemCollection and XML in both directions. writeXml walks the
 * collection by index: each spin system, then its spin definitions with their splits, then its
 * couplings. convert hands a fresh SimulationData to the Digester, and the nested Rules fill it
 * from the same element paths. The element names that writeXml writes as literals must equal the
 * last segment of the path constants, or a written document would not read back.
 */
package bratenia.ccma.core.io.simulation.model;

import bratenia.ccma.simulation.model.JCoupling;
import bratenia.ccma.simulation.model.SimulationData;
import bratenia.ccma.simulation.model.SpinDefinition;
import bratenia.ccma.simulation.model.SubSystem;
import bratenia.ccma.spin.system.BoundedSpinSystemCollection;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Reads and writes simulation (.xss) documents. A document holds one subSystem element per spin
 * system, each with its spin definitions (with their splits) and its J couplings; reading goes
 * through {@link SimulationData}, which validates the content before building the spin systems.
 */
public final class SimulationRoot extends XmlParsingAgent<BoundedSpinSystemCollection>
{
    /**
     * Digester patterns measured from the document root, each built on the one before; for example
     * SPLIT is "simulation/spinDefinition" under "subSystem", i.e.
     * "simulation/subSystem/spinDefinition/split".
     */
    private static final String ROOT = "simulation";
    private static final String SUBSYSTEM = ROOT + "/subSystem";
    private static final String SPINDEF = SUBSYSTEM + "/spinDefinition";
    private static final String SPLIT = SPINDEF + "/split";
    private static final String JCOUPLING = SUBSYSTEM + "/jCoupling";

    /**
     * Public no-argument constructor, as the persister creates a fresh instance for every use.
     */
    public SimulationRoot()
    {
        super();
    }

    /**
     * @return the spin systems read from the source, or null if it cannot be read or is invalid
     */
    @Override
    public BoundedSpinSystemCollection convert(final Object source)
    {
        // A new SimulationData for each call is the root of the digester stack, so nothing carries
        // over from one conversion to the next.
        final SimulationData data = new SimulationData();
        // The spin systems are built from the data only when parse reports success; otherwise the
        // caller gets null.
        return parse(source, data, new Rules()) ? data.getSimulation() : null;
    }

    @Override
    public void writeXml(final XmlWriter out, final BoundedSpinSystemCollection simulation)
    {
        // A null argument throws before the header is written, so no partial document is produced.
        Preconditions.checkNotNull(out);
        Preconditions.checkNotNull(simulation);

        out.writeHeader();
        out.startElement(ROOT);
        // Ids are written as loop indices, so systems and definitions are numbered from 0 in
        // document order; the jCoupling ids below use these same definition indices.
        for (int ss = 0; ss < simulation.getSpinSystemCount(); ss++)
        {
            out.startElement("subSystem");
            out.writeElement("id", null, Integer.toString(ss));
            out.writeElement("scalingSi", null, Double.toString(simulation.getIntensity(ss)));

            for (int sd = 0; sd < simulation.getSpinDefinitionCount(ss); sd++)
            {
                out.startElement("spinDefinition");
                out.writeElement("id", null, Integer.toString(sd));
                out.writeElement("numProtons", null, Integer.toString(simulation.getProtons(ss, sd)));
                out.writeElement("centerPpm", null, Double.toString(simulation.getCenterPpm(ss, sd)));
                out.writeElement("widthSw", null, Double.toString(simulation.getWidthSw(ss, sd)));
                for (int split = 0; split < simulation.getSplitCount(ss, sd); split++)
                {
                    out.startElement("split");
                    // The factor is written before the J value, but the reader places each by
                    // parameter index (factor 0, jValue 1), so their order in the file does not
                    // matter.
                    out.writeElement("factor", null, Integer.toString(simulation.getSplitFactor(ss, sd, split)));
                    out.writeElement("jValue", null, Double.toString(simulation.getSplitHz(ss, sd, split)));
                    out.endElement("split");
                }
                out.endElement("spinDefinition");
            }

            // Each coupling is written once, from its lower spin definition.
            for (int sd = 0; sd < simulation.getSpinDefinitionCount(ss); sd++)
            {
                for (int other : simulation.getCoupledIndices(ss, sd))
                {
                    // Example: if definitions 0 and 2 each list the other, only sd=0, other=2
                    // passes, writing low 0 and high 2. An index equal to sd is never written.
                    if (other > sd)
                    {
                        out.startElement("jCoupling");
                        out.writeElement("lowSpinDefinitionId", null, Integer.toString(sd));
                        out.writeElement("highSpinDefinitionId", null, Integer.toString(other));
                        out.writeElement("couplingHz", null, Double.toString(simulation.getCoupling(ss, sd, other)));
                        out.endElement("jCoupling");
                    }
                }
            }
            out.endElement("subSystem");
        }
        out.endElement(ROOT);
        out.endDocument();
    }

    /**
     * Digester rules that fill a {@link SimulationData} pushed as the root object.
     */
    private static final class Rules extends RuleSetBase
    {
        @Override
        public void addRuleInstances(final Digester digester)
        {
            digester.addCallMethod(ROOT + "/defaultScalingSi", "setDefaultScalingSi", 0);

            // The create and set-next rules share a pattern: a SubSystem is pushed when the
            // element starts and passed to addSubSystem of the SimulationData below it when it
            // ends, so the children in between fill this SubSystem.
            digester.addObjectCreate(SUBSYSTEM, SubSystem.class);
            digester.addSetNext(SUBSYSTEM, "addSubSystem");
            // With zero parameters, each call-method rule passes the element's body text as the
            // single argument.
            digester.addCallMethod(SUBSYSTEM + "/id", "setID", 0);
            digester.addCallMethod(SUBSYSTEM + "/scalingSi", "setScalingSi", 0);

            digester.addObjectCreate(SPINDEF, SpinDefinition.class);
            digester.addSetNext(SPINDEF, "addSpinDefinition");
            digester.addCallMethod(SPINDEF + "/id", "setID", 0);
            digester.addCallMethod(SPINDEF + "/numProtons", "setNumProtons", 0);
            digester.addCallMethod(SPINDEF + "/centerPpm", "setCenterPpm", 0);
            digester.addCallMethod(SPINDEF + "/widthSw", "setWidthSw", 0);

            // addSplit is called on the SpinDefinition at the top of the stack when the split
            // element ends; the declared int and double types make Digester convert the collected
            // texts.
            digester.addCallMethod(SPLIT, "addSplit", 2, new Class<?>[] {Integer.TYPE, Double.TYPE});
            digester.addCallParam(SPLIT + "/factor", 0);
            digester.addCallParam(SPLIT + "/jValue", 1);

            // JCOUPLING sits directly under SUBSYSTEM, so each coupling is added to its SubSystem,
            // not to a spin definition.
            digester.addObjectCreate(JCOUPLING, JCoupling.class);
            digester.addSetNext(JCOUPLING, "addJCoupling");
            digester.addCallMethod(JCOUPLING + "/lowSpinDefinitionId", "setLowSpinDefinitionID", 0);
            digester.addCallMethod(JCOUPLING + "/highSpinDefinitionId", "setHighSpinDefinitionID", 0);
            digester.addCallMethod(JCOUPLING + "/couplingHz", "setCouplingHz", 0);
        }
    }
}
