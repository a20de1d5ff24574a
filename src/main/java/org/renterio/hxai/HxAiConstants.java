/*
 * Holds the property key string for the ingestion source id.
 */
package org.renterio.hxai;

public final class HxAiConstants {
    private HxAiConstants() {
        // Constants
    }
    
    public static final String HXAI_PROPERTY_INGEST_SOURCE_ID = "hxai.ingest.source.id";
    
}
