package org.renterio.hxai.client.objects.json.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.HashMap;

import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.client.types.IngestPropertyType;

/**
 * Serializes an IngestProperty as a map holding its value under the lower-cased property type name (e.g. "value" or
 * "file"), plus its extras. VALUE properties also carry their "type".
 */
public class IngestPropertySerializer extends StdSerializer<IngestProperty> {


    public IngestPropertySerializer(Class<IngestProperty> t) {
        super(t);
    }

    @Override
    public void serialize(IngestProperty p, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
        // A HashMap, so the key order in the output is not fixed.
        HashMap<Object, Object> valueMap = new HashMap<>();
        IngestPropertyType propertyType = p.getPropertyType();

        if (propertyType == IngestPropertyType.VALUE) {
            valueMap.put("type", p.getType());
        }
        // The key is the lower-cased type name, "value" or "file"; FlattenNestedFilesPostFilter
        // looks for these same keys.
        valueMap.put(propertyType.name().toLowerCase(), p.getValue());
        // Extras go in last, so an extra named "type" or the same as the type key overrides it.
        valueMap.putAll(p.getExtras());

        gen.writeObject(valueMap);
    }
}
