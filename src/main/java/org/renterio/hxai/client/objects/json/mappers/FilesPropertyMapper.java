/*
 * Expands a list-of-maps document property into one ingest property per entry. Each key is the
 * target xpath followed by "/" and the entry's index. Each property carries the Blob held in that
 * entry's map. A missing property is logged at trace level and skipped.
 */
package org.renterio.hxai.client.objects.json.mappers;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.PropertyException;
import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.client.objects.json.IngestPropertyMappingContext;

public class FilesPropertyMapper implements Consumer<IngestPropertyMappingContext> {
    private static final Logger log = LogManager.getLogger(FilesPropertyMapper.class);

    @Override
    public void accept(IngestPropertyMappingContext ctx) {
        List<Map<String, Serializable>> mappedBlobList = null;
        try {
            //noinspection unchecked
            mappedBlobList = (List<Map<String, Serializable>>) ctx.supervisor().getDoc().getPropertyValue(ctx.targetXPath());
        } catch (PropertyException e) {
            log.trace("property {} not found for document: {} during mapping. Ignoring it.",
                    ctx.targetXPath(),
                    ctx.supervisor().getDoc().getId());
        }
        // A null result, whether the property is missing or unset, adds nothing.
        if (mappedBlobList != null) {
            int counter = 0;
            for (Map<String, Serializable> mappedBlob : mappedBlobList) {
                // The first value of each map in iteration order must be a Blob. An empty map
                // makes next() throw NoSuchElementException, and a non-Blob value fails the cast.
                Blob onlyBlob = (Blob) mappedBlob.values().iterator().next();
                // For example, two entries under "files" give the keys "files/0" and "files/1".
                String key = ctx.targetXPath() + "/" + counter++;
                ctx.props().put(key, new IngestProperty(key, onlyBlob));
            }
        }
    }
}
