package org.renterio.hxai.client.objects;

/**
 * An id and url to upload a large binary to storage before ingestion. See
 * {@link org.renterio.hxai.client.objects.json.IngestBlob}.
 */
public record PreSignedUrl(String id, String url) {
}
