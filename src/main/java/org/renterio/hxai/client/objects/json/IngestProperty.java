/*
 * One property of an ingest payload. The key, the value and the property kind are used internally
 * but not serialized. The JSON holds the inferred type label plus any extras, which JsonAnyGetter
 * flattens into the property's JSON object. The constructor classifies a Blob value as FILE and
 * any other value as VALUE, and derives the type label from the value's Java type. Equality and
 * hashing use only the key and the value.
 */
package org.renterio.hxai.client.objects.json;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.hxai.client.types.IngestPropertyType;
import org.renterio.hxai.consumers.IngestConsumable;

public class IngestProperty implements Serializable, IngestConsumable {

    private static final Logger log = LogManager.getLogger(IngestProperty.class);

    @JsonIgnore
    protected Serializable value;

    @JsonIgnore
    protected IngestPropertyType propertyType;

    @JsonIgnore
    protected String key;

    /**
     * Type label serialized as "type"; null when the value is a non-empty collection of mixed
     * types.
     */
    protected String type;

    protected Map<String, Serializable> extras;

    /**
     * Setting the singular {@link #type} name of this value. The AI API 'type' field is inferred from the type of this value.
     */
    public enum ValueType {
        BOOLEAN("boolean"),
        INTEGER("integer"),
        FLOAT("float"),
        DATETIME("datetime"),
        STRING("string"),
        OBJECT("object");

        private final String label;

        private ValueType(String label) {
            this.label = label;
        }

        /**
         * Checks run in order: single values and primitive arrays of a known type come first, then
         * non-empty collections whose elements all share one type. Examples: List.of(1, 2) gives
         * "integer". List.of(1, "a") gives null and logs a warning. A Long, a Double, an Integer[]
         * array, null and an empty list all fall through to "object".
         */
        public static String getTypeOf(Object o) {

            if (o instanceof Boolean || o instanceof boolean[]) {
                return BOOLEAN.label;
            }

            if (o instanceof Integer || o instanceof int[]) {
                return INTEGER.label;
            }

            if (o instanceof Float || o instanceof float[]) {
                return FLOAT.label;
            }

            if (o instanceof Calendar || o instanceof Calendar[]) {
                return DATETIME.label;
            }

            if (o instanceof String || o instanceof String[]) {
                return STRING.label;
            }

            if (o instanceof Collection<?> col && !col.isEmpty()) {
                if (col.stream().allMatch(e -> e instanceof Boolean)) {
                    return BOOLEAN.label;
                }
                if (col.stream().allMatch(e -> e instanceof Integer)) {
                    return INTEGER.label;
                }
                if (col.stream().allMatch(e -> e instanceof Float)) {
                    return FLOAT.label;
                }
                if (col.stream().allMatch(e -> e instanceof Calendar)) {
                    return DATETIME.label;
                }
                if (col.stream().allMatch(e -> e instanceof String)) {
                    return STRING.label;
                }
                log.warn("Unhandled type for object: {} Letting it pass for post filtering.", o);
                return null;
            }

            return OBJECT.label;
        }
    }

    /**
     * The Client API 'value' in the request body json
     */
    public IngestProperty(String key, Serializable value) {
        this.value = value;
        this.key = key;
        this.propertyType = value instanceof Blob ? IngestPropertyType.FILE : IngestPropertyType.VALUE;
        this.type = ValueType.getTypeOf(value);
    }

    @JsonAnyGetter
    public Map<String, Serializable> getExtras() {
        // When no extras are set, a new empty map is returned but not stored, so entries added to
        // it are lost.
        return extras != null ? extras : new HashMap<>();
    }

    /**
     * The first call keeps the given map object itself without copying it; later calls merge into
     * that map, and new keys override old ones.
     */
    public void addExtras(Map<String, Serializable> extras) {
        if (this.extras != null) {
            this.extras.putAll(extras);
        } else {
            this.extras = extras;
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IngestPropertyType getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(IngestPropertyType propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public String toString() {
        // String values are wrapped in quotes so they read apart from other values in logs.
        if (value instanceof String v) {
            v = "\"" + v + "\"";
            return "{key: " + key + ", value: " + v + "}";
        }
        return "{key: " + key + ", value: " + value + "}";
    }

    @Override
    public boolean equals(Object obj) {
        // Type, property kind and extras are ignored, so two properties with the same key and
        // value are equal.
        return obj instanceof IngestProperty o && (key.equals(o.key) && value.equals(o.value));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal properties share a hash code.
        return new HashCodeBuilder(17, 37).
                append(key).
                append(value).
                toHashCode();
    }

}
