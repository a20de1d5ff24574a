/*
 * Adds configured extra properties to the ingest map. Each constructor argument
 * "prefix:suffix:value" names a document property and a fallback. On each accept call, the
 * document's non-null value for that property is used if it exists. Otherwise the fallback is
 * used, where a fallback that names a PredefinedPropertyValue is replaced by a value computed from
 * the document or the clock.
 */
package org.renterio.hxai.client.objects.json.mappers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.PropertyException;
import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.client.objects.json.IngestPropertyMappingContext;

public class ExtraPropertiesMapper implements Consumer<IngestPropertyMappingContext> {

    /**
     * These are fallback tokens matched by exact, case-sensitive name through valueOf; any other
     * fallback is used literally.
     */
    public enum PredefinedPropertyValue {
        BASENAME,
        EPOCH,
        NOW,
        DOCTYPE
    }

    /**
     * Holds keys and values alternately (key, value, key, value). The constructor adds two entries
     * per argument, which accept relies on when it calls next() twice per loop.
     */
    protected List<String> properties;

    public ExtraPropertiesMapper(final List<String> args) {
        properties = new ArrayList<>();
        for (final String arg : args) {
            // split at the second ':' into the property key (prefix:suffix) and its value
            final int firstDelimiter = arg.indexOf(":");
            if (firstDelimiter < 0) {
                throw new IllegalArgumentException("ExtraPropertiesMapper could not process: " + arg + " args must be of the form 'prefix:suffix:value'");
            }
            final int secondDelimiter = arg.indexOf(":", firstDelimiter + 1);
            if (secondDelimiter < 0) {
                throw new IllegalArgumentException("ExtraPropertiesMapper could not process: " + arg + " args must be of the form 'prefix:suffix:value'");
            }
            // For example, "dc:title:BASENAME" gives key "dc:title" and value "BASENAME"; colons
            // after the second one stay in the value.
            properties.add(arg.substring(0, secondDelimiter));
            properties.add(arg.substring(secondDelimiter + 1));
        }
    }

    @Override
    public void accept(final IngestPropertyMappingContext ctx) {
        final Iterator<String> it = properties.iterator();
        while (it.hasNext()) {
            final String key = it.next();
            final String value = it.next();
            Serializable res = value;
            DocumentModel doc = ctx.supervisor().getDoc();
            try {
                // A present, non-null document value wins, and the configured fallback is then
                // ignored.
                res = doc.getPropertyValue(key);
                // Turning null into an exception sends it down the same fallback path as a missing
                // property.
                if (res == null) {
                    throw new PropertyException("null is not supported");
                }
            } catch (final PropertyException e) {
                res = setPredefinedValue(value, res, doc);
            }
            ctx.props().put(key, new IngestProperty(key, res));
        }
    }

    private Serializable setPredefinedValue(String value, Serializable res, DocumentModel doc) {
        try {
            // valueOf throws IllegalArgumentException for any string that is not an enum name, and
            // the catch below then keeps the literal value, so "draft" stays "draft".
            switch (PredefinedPropertyValue.valueOf(value)) {
                case BASENAME: {
                    // If the document has no name, the result is the literal string "BASENAME".
                    res = doc.getName() != null ? doc.getName() : value;
                    break;
                }
                case EPOCH: {
                    // Gives a Calendar set to zero milliseconds since the Unix epoch.
                    res = new GregorianCalendar();
                    ((GregorianCalendar) res).setTimeInMillis(0);
                    break;
                }
                case NOW: {
                    // The time is taken at mapping, so each accept call gets a fresh current time.
                    res = new GregorianCalendar();
                    break;
                }
                // Uses the document's type name.
                case DOCTYPE: res = doc.getType();
                    break;
                default: break;
            }
        } catch (IllegalArgumentException ignored) {
            res = value;
        }
        return res;
    }
}
