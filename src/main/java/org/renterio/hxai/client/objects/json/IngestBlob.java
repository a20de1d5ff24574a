/*
 * JSON node for one binary in an ingest payload. Building it from a Blob records the size, name,
 * content type and digest as content metadata. The constructor then hands the blob to the HxAi
 * service, which uploads it and returns the id used in the payload. The dry-run flag is passed
 * through unchanged. Fields that are empty are left out of the JSON.
 */
package org.renterio.hxai.client.objects.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;
import org.renterio.hxai.services.HxAi;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.services.config.ConfigurationService;

/**
 * The binary blob and its associated json node representation in the Ingestion Service payload.
 * See {@link IngestDocument#getProperties()}
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class IngestBlob implements Serializable {

    /**
     * Byte-size threshold handed to uploadBlobIfNewOrLight; the default is 25 * 1024 * 1024 =
     * 26,214,400 bytes.
     */
    protected static String HEAD_SIZE_THRESHOLD_CONFIG = "hxai.ingest.binary.check.threshold.byte.size";

    protected static int HEAD_SIZE_THRESHOLD_CONFIG_DEFAULT = 25 * 1024 * 1024; // 25MB default

    protected String id;

    /**
     * Has no getter and is not public, so Jackson does not serialize the blob itself.
     */
    protected Blob blob;

    protected String contentType;

    protected Map<String, Serializable> contentMetadata;

    /**
     * Collects the blob content metadata and uploads the blob through the {@link HxAi} service, which returns the id
     * referencing it in the payload.
     */
    public IngestBlob(String docId, Blob blob, boolean dryRun) {
        this.blob = blob;
        this.contentType = blob.getMimeType();
        contentMetadata = new HashMap<>();
        contentMetadata.put("size", blob.getLength());
        contentMetadata.put("name", blob.getFilename());
        contentMetadata.put("content-type", blob.getMimeType());
        contentMetadata.put("digest", blob.getDigest());
        // Runs last, after the metadata is filled; the stored id is whatever the service returns.
        this.id = uploadBlob(docId, blob, dryRun);
    }

    protected String uploadBlob(String docId, Blob blob, boolean dryRun) {
        ConfigurationService cs = Framework.getService(ConfigurationService.class);
        int maxLightSize = cs.getInteger(HEAD_SIZE_THRESHOLD_CONFIG, HEAD_SIZE_THRESHOLD_CONFIG_DEFAULT);
        return Framework.getService(HxAi.class).uploadBlobIfNewOrLight(docId, blob, maxLightSize, dryRun);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Serialized under the JSON name "content-type" instead of the Java property name.
     */
    @JsonProperty("content-type")
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @JsonProperty("content-metadata")
    public Map<String, Serializable> getContentMetadata() {
        return contentMetadata;
    }

    public void setContentMetadata(Map<String, Serializable> contentMetadata) {
        this.contentMetadata = contentMetadata;
    }
}
