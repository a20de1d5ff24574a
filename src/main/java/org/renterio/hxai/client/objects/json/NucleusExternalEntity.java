/*
 * Common shape of external entities: an external id and a list of attribute maps. Jackson picks
 * the group or user record by deducing it from which JSON fields are present.
 */
package org.renterio.hxai.client.objects.json;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
        @JsonSubTypes.Type(value = NucleusGroupMapping.class),
        @JsonSubTypes.Type(value = NucleusUserMapping.class)
})
public interface NucleusExternalEntity extends NucleusMapping {
    String externalId();

    List<Map<String, Serializable>> attributes();
}
