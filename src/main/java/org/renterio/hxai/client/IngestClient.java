/*
 * Static HTTP calls to the Ingestion service. They fetch a batch of pre-signed upload URLs, check
 * whether a document's binary digest is already stored, PUT a file to a pre-signed URL, and post
 * ingest JSON payloads. Every call runs on the shared pooled client from HxAiHttpClientFactory.
 * All calls except the upload send a Bearer token, a JSON Accept header and the environment
 * header. Endpoint URLs come from HxAiUrlUtils.computeUrl, built from the configurable base URL
 * and the path segments. The ingest and pre-signed endpoints are stored in static fields between
 * calls, while the check-digest URL is built fresh each time because it contains the document id.
 */
package org.renterio.hxai.client;

import static org.renterio.hxai.HxAiConstants.HXAI_PROPERTY_INGEST_SOURCE_ID;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.hxai.client.objects.PreSignedUrl;
import org.renterio.hxai.utils.HxAiUrlUtils;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.services.config.ConfigurationService;

public final class IngestClient {

    private static final Logger log = LogManager.getLogger(IngestClient.class);

    public static final String HXAI_INGEST_CONFIG_PRESIGNED_URL_CACHE_SIZE_MAX = "hxai.ingest.presigned.url.cache.size.max";

    public static final int HXAI_INGEST_CONFIG_PRESIGNED_URL_CACHE_SIZE_DEFAULT = 100;

    /**
     * Endpoint versions differ: check-digest and pre-signed URLs use v1, ingestion events use v2.
     */
    private static final String HXAI_INGEST_ENDPOINT_VERSION_CHECK_DIGEST = "v1";

    private static final String HXAI_INGEST_ENDPOINT_VERSION_INGESTION_EVENTS = "v2";

    private static final String HXAI_INGEST_ENDPOINT_VERSION_PRESIGNED_URLS = "v1";

    /**
     * Header that carries the caller's environment key on every authenticated request.
     */
    private static final String HXAI_INGEST_HEADER_ENVIRONMENT = "hxp-environment";

    private static final String HXAI_INGEST_ENDPOINT_CHECK_DIGEST = "check-digest";

    /**
     * Path segments handed to computeUrl together with the base URL property and its default.
     */
    private static final List<String> HXAI_INGEST_ENDPOINT = List.of(HXAI_INGEST_ENDPOINT_VERSION_INGESTION_EVENTS,
            "ingestion-events");

    private static final List<String> HXAI_INGEST_ENDPOINT_PRESIGNED_URLS = List.of(
            HXAI_INGEST_ENDPOINT_VERSION_PRESIGNED_URLS, "presigned-urls");

    private static final String HXAI_INGEST_PROPERTY_BASE_URL = "hxai.ingest.base.url";

    private static final String HXAI_INGEST_PROPERTY_BASE_URL_DEFAULT = "https://ingestion.ai-platform.example";

    /**
     * Holds the last computed ingest endpoint; each call passes it back into computeUrl and stores
     * the result here.
     */
    private static String ingestEventEndpoint;

    private static String preSignedUrlsEndpoint;

    private IngestClient() {
    }

    /**
     * Get a {@link List} of maximum {@link #HXAI_INGEST_CONFIG_PRESIGNED_URL_CACHE_SIZE_MAX} pre-signed binary storage URLs
     * from the Ingestion service. These will be used to upload large blob binaries.
     */
    public static List<PresignedUrlSupplier> getPreSignedIngestionURLs(String token, String environmentKey)
            throws URISyntaxException, IOException {
        // The count parameter is added afterwards through URIBuilder, which keeps the endpoint URI
        // built by computeUrl.
        HttpPost request = new HttpPost(getPreSignedUrlsEndpoint());
        ConfigurationService cs = Framework.getService(ConfigurationService.class);
        // Batch size asked of the service; 100 unless the configuration sets another value.
        int refillSize = cs.getInteger(HXAI_INGEST_CONFIG_PRESIGNED_URL_CACHE_SIZE_MAX,
                HXAI_INGEST_CONFIG_PRESIGNED_URL_CACHE_SIZE_DEFAULT);
        // With the default, the request URI is the pre-signed endpoint followed by the query
        // count=100.
        URI uri = new URIBuilder(request.getURI()).addParameter("count", String.valueOf(refillSize)).build();
        request.setURI(uri);
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        request.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());
        request.addHeader(HXAI_INGEST_HEADER_ENVIRONMENT, environmentKey);

        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            // Only 200 counts as success; any other status throws, so the caller never gets a
            // partial list.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RenterioException(
                        "Couldn't fetch presigned URLs. HTTP status code: " + response.getStatusLine().getStatusCode());
            }

            String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
            ObjectMapper mapper = new ObjectMapper();
            // The TypeReference keeps the generic element type, so Jackson builds PreSignedUrl
            // records rather than plain maps.
            List<PreSignedUrl> urls = mapper.readValue(responseBody, new TypeReference<List<PreSignedUrl>>() {
            });
            // Each URL is wrapped in a PresignedUrlSupplier, whose expiry is measured from this
            // moment; Stream.toList returns an unmodifiable list.
            return urls.stream().map(PresignedUrlSupplier::new).toList();
        }
    }

    /**
     * Returns true only when the service answers 200 with an "exists" field of true. Any other
     * status is logged at trace level and returns false instead of throwing, so a failed check
     * reads as "not stored".
     */
    public static boolean head(String docId, String digest, String token, String environmentKey)
            throws IOException, URISyntaxException {
        HttpGet request = new HttpGet();
        // The source id and document id are path segments of the URL, and the digest is sent as a
        // query parameter.
        URIBuilder uri = new URIBuilder(getCheckDigestEndpoint(docId)).addParameter("digest", digest);
        request.setURI(uri.build());
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        request.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());
        request.addHeader(HXAI_INGEST_HEADER_ENVIRONMENT, environmentKey);

        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.trace("Couldn't head digest: " + digest + " for doc: " + docId + " HTTP status code: "
                        + response.getStatusLine().getStatusCode());
                return false;
            }

            String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readTree(responseBody).get("exists").asBoolean();
        }
    }

    /**
     * Put a file to the pre-signed URL
     */
    public static void uploadFile(String url, File file, String mimeType) throws IOException {
        // No Authorization or environment header is sent; only the given URL addresses the upload.
        HttpPut request = new HttpPut(url);
        FileEntity fileEntity = new FileEntity(file, ContentType.getByMimeType(mimeType));
        request.setEntity(fileEntity);
        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            // Only 200 is accepted for the upload; other statuses throw with the file name.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RenterioException(
                        "Couldn't upload file: " + file.getName() + " HTTP status code: "
                                + response.getStatusLine().getStatusCode());
            }
        }
    }

    /**
     * Post an ingest json payload to the Ingestion service
     */
    public static void ingest(String payload, String token, String environmentKey) throws IOException {
        HttpPost request = new HttpPost(getIngestEventEndpoint());
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        request.addHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
        request.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());
        request.addHeader(HXAI_INGEST_HEADER_ENVIRONMENT, environmentKey);
        StringEntity entity = new StringEntity(payload, StandardCharsets.UTF_8);
        request.setEntity(entity);

        try (CloseableHttpResponse response = HxAiHttpClientFactory.getClient().execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Ingestion must answer 202 Accepted; even a 200 throws here.
            if (HttpStatus.SC_ACCEPTED != status) {
                // The thrown message carries the whole payload as well as the status.
                throw new RenterioException("Couldn't ingest payload: " + payload +
                        " HTTP status code: " + response.getStatusLine().getStatusCode());
            }
        }
    }

    private static String getIngestEventEndpoint() {
        ingestEventEndpoint = HxAiUrlUtils.computeUrl(ingestEventEndpoint, HXAI_INGEST_PROPERTY_BASE_URL,
                HXAI_INGEST_PROPERTY_BASE_URL_DEFAULT, HXAI_INGEST_ENDPOINT);
        return ingestEventEndpoint;
    }

    private static String getPreSignedUrlsEndpoint() {
        preSignedUrlsEndpoint = HxAiUrlUtils.computeUrl(preSignedUrlsEndpoint, HXAI_INGEST_PROPERTY_BASE_URL,
                HXAI_INGEST_PROPERTY_BASE_URL_DEFAULT, HXAI_INGEST_ENDPOINT_PRESIGNED_URLS);
        return preSignedUrlsEndpoint;
    }

    /**
     * Passes null as the stored value, since the document id changes the URL on every call.
     */
    private static String getCheckDigestEndpoint(String docId) {
        return HxAiUrlUtils.computeUrl(null, HXAI_INGEST_PROPERTY_BASE_URL, HXAI_INGEST_PROPERTY_BASE_URL_DEFAULT,
                List.of(
                        HXAI_INGEST_ENDPOINT_VERSION_CHECK_DIGEST,
                        HXAI_INGEST_ENDPOINT_CHECK_DIGEST,
                        Framework.getProperty(HXAI_PROPERTY_INGEST_SOURCE_ID),
                        docId)
        );
    }

}
