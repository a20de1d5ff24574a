/*
 * Builds a service URL. A non-null url is returned unchanged; otherwise the base url is read from
 * configuration under configKey, falling back to defaultValue. The endpoint segments, after
 * optional placeholder substitution, are then appended to the base url's path.
 */
package org.renterio.hxai.utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.http.client.utils.URIBuilder;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.services.config.ConfigurationService;

public final class HxAiUrlUtils {

    private HxAiUrlUtils() {
    }

    /**
     * @param endpoint list of resource path segments appended in order to the base url
     */
    public static String computeUrl(String url, String configKey, String defaultValue, List<String> endpoint) {
        return computeUrl(url, configKey, defaultValue, endpoint, null);
    }

    private static String getBaseUrl(String configKey, String defaultValue) {
        return Framework.getService(ConfigurationService.class)
                        .getString(configKey, defaultValue);
    }

    public static String computeUrl(String url, String configKey, String defaultValue, List<String> endpoint,
            Map<String, String> pathParams) {
        if (url != null) {
            return url;
        }
        // Substitution replaces whole segments only: with pathParams {"{id}": "42"}, the endpoint
        // ["docs", "{id}"] becomes ["docs", "42"], and segments with no matching key stay as they
        // are.
        if (MapUtils.isNotEmpty(pathParams)) {
            // replace endpoints pathSegment with provided pathParam for the corresponding key.
            endpoint = endpoint.stream().map(s -> pathParams.getOrDefault(s, s)).collect(Collectors.toList());
        }
        URIBuilder uriBuilder = null;
        try {
            uriBuilder = new URIBuilder(getBaseUrl(configKey, defaultValue));
        } catch (URISyntaxException e) {
            throw new RenterioException(e);
        }
        ArrayList<String> segments = new ArrayList<>(uriBuilder.getPathSegments());
        segments.addAll(endpoint);
        uriBuilder.setPathSegments(segments);
        return uriBuilder.toString();
    }

}
