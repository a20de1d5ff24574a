package org.renterio.hxai.client;

/**
 * HxAi credentials to authenticate to the JWT endpoint
 */
public record HxAiCredentials(String id, String secret) {
}
