/*
 * JSON document for one create-or-update ingest event. It carries the object id, the source id
 * taken from a framework property, a millisecond timestamp and a map of IngestProperty keyed by
 * property key. The constructor adds the local ACLs and the ancestor ids as annotated properties,
 * each only when it is present. addPropertyEntry lets later mappers fill further keys without
 * overwriting earlier ones. Cached transformations travel with the document for the caller but
 * stay out of the JSON.
 */
package org.renterio.hxai.client.objects.json;

import static org.renterio.hxai.HxAiConstants.HXAI_PROPERTY_INGEST_SOURCE_ID;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.hxai.client.types.IngestEventType;
import org.renterio.hxai.services.IngestTransformations;
import org.renterio.runtime.api.Framework;

public class IngestDocument {

    private static final Logger log = LogManager.getLogger(IngestDocument.class);

    public static final String KEY_ALL_ANCESTOR_IDS = "allAncestorIds";

    /**
     * Kept out of the serialized payload.
     */
    @JsonIgnore
    protected List<IngestTransformations> cachedTransformations;

    protected String objectId;

    protected IngestEventType eventType;

    protected String sourceId;

    /**
     * Fixed when the object is created, not when it is sent, unless the setter replaces it.
     */
    protected Long sourceTimestamp = Instant.now().toEpochMilli();

    protected Map<String, IngestProperty> properties;

    /**
     * Creates a create-or-update ingest document, adding the local ACLs and the ancestor ids as annotated properties
     * when they are present.
     */
    public IngestDocument(String docId, Map<String, List<Map<String, String>>> acls, List<String> ancestorIds) {
        // Null when the source id property is not set.
        this.sourceId = Framework.getProperty(HXAI_PROPERTY_INGEST_SOURCE_ID, null);
        this.eventType = IngestEventType.CREATE_OR_UPDATE;
        this.objectId = docId;
        this.properties = new HashMap<>();

        if (MapUtils.isNotEmpty(acls)) {
            // Stored under "ingestAcl:local" with annotation "principals". The cast compiles
            // because Map is an interface, but it fails at runtime if the given map's class is not
            // Serializable.
            addAnnotatedProperty((Serializable) acls, "ingestAcl:local", "principals");
        }

        if (CollectionUtils.isNotEmpty(ancestorIds)) {
            // For ancestors [a, b], this adds the property "ingestAncestor:Ids" with the value
            // {allAncestorIds: [a, b]} and the annotation "hierarchy".
            addAnnotatedProperty((Serializable) Map.of(KEY_ALL_ANCESTOR_IDS, ancestorIds), "ingestAncestor:Ids",
                    "hierarchy");
        }
    }

    /**
     * The map key is taken from the property itself, so a second property with the same key
     * replaces the first.
     */
    private void addAnnotatedProperty(Serializable value, String key, String annotationValue) {
        IngestProperty iprop = new IngestProperty(key, value);
        iprop.addExtras(Map.of("annotation", annotationValue));
        this.properties.put(iprop.getKey(), iprop);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public IngestEventType getEventType() {
        return eventType;
    }

    public void setEventType(IngestEventType eventType) {
        this.eventType = eventType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public Map<String, IngestProperty> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, IngestProperty> properties) {
        this.properties = properties;
    }

    /**
     * First writer wins: an existing non-null entry is kept and the new one is only logged. A key
     * mapped to null counts as unset. The method writes to the given map, which need not be this
     * document's own properties map.
     */
    public void addPropertyEntry(Map<String, IngestProperty> props, String key, IngestProperty p) {
        if (props.get(key) != null) {
            // The key has already been set by a previous mapper, whose value is kept
            log.trace(
                    "key: '{}' is already set to value: {} by a PropertyMapper. This takes precedence over value: '{}' for document: {}",
                    key, props.get(key), p, objectId);
        } else {
            props.put(key, p);
        }
    }

    public Long getSourceTimestamp() {
        return sourceTimestamp;
    }

    public void setSourceTimestamp(Long sourceTimestamp) {
        this.sourceTimestamp = sourceTimestamp;
    }

    public List<IngestTransformations> getCachedTransformations() {
        return cachedTransformations;
    }

    public void setCachedTransformations(List<IngestTransformations> cachedTransformations) {
        this.cachedTransformations = cachedTransformations;
    }

}
