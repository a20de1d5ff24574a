package org.renterio.hxai.client.types;

/**
 * The kind of an ingested property; its lower-cased name is the JSON key of the property's content.
 */
public enum IngestPropertyType {
    VALUE,
    FILE
}
