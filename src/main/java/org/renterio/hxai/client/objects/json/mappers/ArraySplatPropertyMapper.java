/*
 * Expands a string-array document property into one ingest property per element. Each key is the
 * target xpath followed by "/" and the element's index. A missing property is logged at trace
 * level and adds nothing.
 */
package org.renterio.hxai.client.objects.json.mappers;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.PropertyException;
import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.client.objects.json.IngestPropertyMappingContext;

public class ArraySplatPropertyMapper implements Consumer<IngestPropertyMappingContext> {
    private static final Logger log = LogManager.getLogger(ArraySplatPropertyMapper.class);

    @Override
    public void accept(IngestPropertyMappingContext ctx) {
        String[] items = null;
        try {
            // The value must be a String[]; any other type fails this cast with a
            // ClassCastException, which the catch does not handle.
            items = (String[]) ctx.supervisor().getDoc().getPropertyValue(ctx.targetXPath());
        } catch (PropertyException e) {
            log.trace("property {} not found for document: {} during mapping. Ignoring it.",
                    ctx.targetXPath(),
                    ctx.supervisor().getDoc().getId());
        }
        // items stays null both when the property is missing and when it is unset, and in either
        // case no entries are added.
        if (items != null) {
            int counter = 0;
            for (String item : items) {
                // For target "tags" holding ["a","b"], the keys are "tags/0" and "tags/1", each
                // carrying its element.
                String key = ctx.targetXPath() + "/" + counter++;
                ctx.props().put(key, new IngestProperty(key, item));
            }
        }
    }
}
