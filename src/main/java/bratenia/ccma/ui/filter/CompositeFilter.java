/*
 * Combines several filter factories into one filter that searches all of them at once. For
 * non-blank text it asks each member factory for a row filter and keeps a compound if any of those
 * filters matches. Members that return null for the text are left out. The CCID member, for
 * example, drops out for "abc", so only the other members search it. Two composites are equal when
 * their member sets are equal.
 */
package bratenia.ccma.ui.filter;

import bratenia.ccma.core.CommonMessages;
import bratenia.ccma.device.BaseCompound;
import bratenia.ccma.a.b.filter.FilterFactory;
import bratenia.ccma.a.b.filter.ItemSource;
import bratenia.ccma.a.b.filter.TextFilter;
import bratenia.utils.StringUtils2;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * <p/>
 * Composite filter which can contain multiple filters, which are logically OR'ed together.
 *
 */
public final class CompositeFilter extends FilterFactory<BaseCompound>
{
    /**
     * Member factories held in a hash set. Factories that are equal by their own equals collapse
     * into one member.
     */
    private final HashSet<FilterFactory<BaseCompound>> filters;

    public CompositeFilter(final Collection<FilterFactory<BaseCompound>> filters)
    {
        this.filters = Sets.newHashSet();

        // A null or empty collection throws IllegalArgumentException. Otherwise the members are
        // copied into this set, not kept as the caller's collection.
        if ((filters == null) || filters.isEmpty())
        {
            throw new IllegalArgumentException("received illegal/null param");
        }

        this.filters.addAll(filters);
    }

    @Override
    public TextFilter<BaseCompound> createFilter(final ItemSource<BaseCompound> quickFilterComboBox, final String filterString)
    {
        return StringUtils2.isBlank(filterString)
                ? null
                : new AnyMatchFilter(quickFilterComboBox, filterString);
    }

    @Override
    public String getLabel()
    {
        return CommonMessages.quickFilterAllQFTypeName$;
    }

    private class AnyMatchFilter extends RowFilter
    {
        private final Set<RowFilter> filters;

        private AnyMatchFilter(final ItemSource<BaseCompound> quickFilterComboBox, final String filterText)
        {
            super(filterText);

            filters = Sets.newHashSet();

            // Each member is built with the same combo box and text. A member's result must be a
            // RowFilter or null, or the cast throws ClassCastException.
            for (FilterFactory<BaseCompound> factory : CompositeFilter.this.filters)
            {
                RowFilter filter = (RowFilter) factory.createFilter(quickFilterComboBox, filterText);
                if (filter != null)
                {
                    filters.add(filter);
                }
            }
        }

        @Override
        public boolean matches(final BaseCompound compound)
        {
            // Returns on the first member that matches. If every factory returned null, the set is
            // empty and nothing matches.
            for (RowFilter filter : filters)
            {
                if (filter.matches(compound))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(final Object o)
        {
            // Equality looks only at the member row filters.
            return (o instanceof CompositeFilter.AnyMatchFilter)
                    ? filters.equals(((CompositeFilter.AnyMatchFilter) o).filters)
                    : false;
        }

        @Override
        public int hashCode()
        {
            // Adds the members' hash to the base hash.
            return super.hashCode() + filters.hashCode();
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        // Two composites are equal when they hold equal sets of member factories.
        return (o instanceof CompositeFilter)
                ? filters.equals(((CompositeFilter) o).filters)
                : false;
    }

    @Override
    public int hashCode()
    {
        // Combines the class name hash with the members' hash, in line with equals.
        return getClass().getName().hashCode() + filters.hashCode();
    }
}
