package bratenia.ccma.cnxfile2;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Attributes of the cmxfile element of version.xml that carry no version details (the XML
 * namespace and schema declarations); they are expected and not reported.
 */
final class KnownAttributes
{
    private KnownAttributes()
    {
    }

    /**
     * Matched as written, prefix included. The same namespace under another prefix is not matched.
     */
    private static final Set<String> ATTRIBUTES = ImmutableSet.of("xmlns", "xmlns:xsi", "xsi:schemaLocation",
        "xsi:noNamespaceSchemaLocation");

    /** Whether the attribute is one that is expected but carries no version details. */
    static boolean isKnown(final String attribute)
    {
        // A null name counts as unknown.
        return attribute != null && ATTRIBUTES.contains(attribute);
    }
}
