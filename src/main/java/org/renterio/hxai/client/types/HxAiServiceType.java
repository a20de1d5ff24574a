package org.renterio.hxai.client.types;

/**
 * The HxAi services that a token is requested for; each has its own client credentials.
 */
public enum HxAiServiceType {
    INGEST,
    NUCLEUS
}
