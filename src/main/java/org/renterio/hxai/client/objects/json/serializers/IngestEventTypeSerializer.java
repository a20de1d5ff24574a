/*
 * Writes an IngestEventType as the JSON value of its label field, so the output carries the label
 * text.
 */
package org.renterio.hxai.client.objects.json.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.renterio.hxai.client.types.IngestEventType;

/**
 * Serializes an IngestEventType as its label.
 */
public class IngestEventTypeSerializer extends StdSerializer<IngestEventType> {

    public IngestEventTypeSerializer(Class<IngestEventType> t) {
        super(t);
    }

    @Override
    public void serialize(IngestEventType value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // writeObject serializes the label by its runtime type; a null label becomes JSON null.
        gen.writeObject(value.label);
    }

}
