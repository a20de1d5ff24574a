package org.renterio.hxai.client;

import java.time.Instant;

import org.renterio.hxai.client.objects.PreSignedUrl;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.services.config.ConfigurationService;

/**
 * Wraps one pre-signed URL with a locally computed expiry.
 */
public class PresignedUrlSupplier extends ExpiringValueSupplier<PreSignedUrl> {

    protected static final String HXAI_INGEST_PRESIGNED_URL_TTL = "hxai.ingest.presigned.url.ttl.seconds";

    protected static final int HXAI_INGEST_PRESIGNED_URL_TTL_DEFAULT = 840;

    /**
     * A Producer of {@link PreSignedUrl} containing an expiry date of when the value needs to be renewed.
     *
     * @see JwtTokenSupplier
     */
    public PresignedUrlSupplier(PreSignedUrl value) {
        // Expiry is the configured TTL counted from construction. The default of 840 seconds gives
        // 14 minutes.
        super(value,
                Instant.now().plusSeconds(
                        Framework.getService(ConfigurationService.class)
                                .getInteger(HXAI_INGEST_PRESIGNED_URL_TTL,
                                        HXAI_INGEST_PRESIGNED_URL_TTL_DEFAULT)));
    }
}
