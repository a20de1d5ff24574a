/*
 * Reads a JSON array of objects and turns each element, in array order, into one "uuid:email"
 * string.
 */
package org.renterio.hxai.client.objects.json.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NucleusMembersDeserializer extends JsonDeserializer<List<String>> {
    @Override
    public List<String> deserialize(JsonParser p, DeserializationContext deserializationContext) throws IOException {
        List<String> ret = new ArrayList<>();
        // The tree is assigned to ArrayNode, so input that is not a JSON array fails with a
        // ClassCastException.
        ArrayNode node = p.readValueAsTree();
        node.forEach(n -> {
            // get returns null for a missing field, so an element lacking "uuid" or "email" makes
            // asText throw a NullPointerException.
            String uuid = n.get("uuid").asText();
            String email = n.get("email").asText();
            ret.add(uuid + ":" + email);
        }
        );
        return ret;
    }
}
