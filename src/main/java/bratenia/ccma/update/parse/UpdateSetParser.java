/*
 * Reads a set of UpdateInfo from an XML source: the inherited parse fills UpdateBuilder objects
 * through an UpdateHandler, and each builder is then built. Writing is not supported, because
 * writeXml goes to writeUpdates, which always throws.
 */
package bratenia.ccma.update.parse;

import bratenia.ccma.application.update.UpdateInfo;
import bratenia.ccma.core.io.update.parse.handler.UpdateHandler;
import bratenia.utils.log.Log;
import bratenia.utils.persist.XmlParsingAgent;
import bratenia.utils.persist.XmlWriter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

public final class UpdateSetParser extends XmlParsingAgent<Set<UpdateInfo>> {

    public Set<UpdateInfo> parseUpdates(final Object xmlSource) {
        Preconditions.checkNotNull(xmlSource);

        final Set<UpdateInfo> items = Sets.newHashSet();

        final Set<UpdateBuilder> tempList = Sets.newHashSet();
        final UpdateHandler handler = new UpdateHandler();

        final boolean okay = this.parse(xmlSource, tempList, handler);

        // A failed parse returns an empty set, while a bad or duplicate entry below returns null,
        // so callers can tell the two apart.
        if (!okay) {
            return items;
        }

        UpdateInfo info;
        final Set<UUID> ids = Sets.newHashSet();

        // The builders are held in a HashSet, so they are built in no fixed order and either copy
        // of a duplicate id may be the one reported.
        for (final UpdateBuilder item : tempList) {
            info = item.build();
            if (info == null) {
                // One invalid entry discards the whole set.
                return null;
            }

            if (!ids.contains(info.getUuid())) {
                ids.add(info.getUuid());
            }
            else {
                Log.logObject("encountered duplicate update id while parsing!");
                Log.logObject(info.getUuid().toString());
                return null;
            }

            items.add(info);
        }

        return items;
    }


    public void writeUpdates(final XmlWriter writer, final Set<UpdateInfo> updates) {
        throw new UnsupportedOperationException("this file format is read only!");
    }


    @Override
    public void writeXml(final XmlWriter writer, final Set<UpdateInfo> updates) {
        this.writeUpdates(writer, updates);
    }


    @Override
    public Set<UpdateInfo> convert(final Object xmlSource) {
        return this.parseUpdates(xmlSource);
    }

}
