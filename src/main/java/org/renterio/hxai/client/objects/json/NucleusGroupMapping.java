/*
 * Group record whose external id is serialized as externalGroupId, alongside its attribute maps.
 */
package org.renterio.hxai.client.objects.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public record NucleusGroupMapping(@JsonProperty("externalGroupId") String externalId,
                                  List<Map<String, Serializable>> attributes) implements NucleusMapping, NucleusExternalEntity {

    /**
     * Convenience constructor that uses an empty, immutable attribute list.
     */
    public NucleusGroupMapping(String externalId) {
        this(externalId, List.of());
    }

    /**
     * Repeats the JSON name on the accessor so that serialization also uses externalGroupId.
     */
    @JsonProperty("externalGroupId")
    @Override
    public String externalId() {
        return this.externalId;
    }
}
