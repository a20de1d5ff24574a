package org.renterio.hxai.client.types;

/**
 * The event of an ingested document, serialized as its label.
 */
public enum IngestEventType {
    CREATE_OR_UPDATE("createOrUpdate");

    public final String label;

    IngestEventType(String label) {
        this.label = label;
    }
}
