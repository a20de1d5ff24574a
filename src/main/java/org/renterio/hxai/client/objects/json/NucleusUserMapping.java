/*
 * Links an internal user id to an external user id plus attribute maps, read and written under the
 * JSON names "userId" and "externalUserId".
 */
package org.renterio.hxai.client.objects.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public record NucleusUserMapping(
        @JsonProperty("userId")
        String userId,
        @JsonProperty("externalUserId")
        String externalId,
        List<Map<String, Serializable>> attributes)
        implements NucleusMapping, NucleusExternalEntity {

    /**
     * Lets callers omit attributes; they default to an empty immutable List.of().
     */
    public NucleusUserMapping(String userId, String externalId) {
        this(userId, externalId, List.of());
    }

    @JsonProperty("userId")
    public String userId() {
        return userId;
    }

    /**
     * The annotation keeps the JSON name "externalUserId" even though the component is called
     * externalId.
     */
    @JsonProperty("externalUserId")
    @Override
    public String externalId() {
        return externalId;
    }
}
