/*
 * Builds one pooled Apache HTTP client on first use, shares it with every caller, and can close
 * it. getClient is synchronized, so concurrent first calls still create a single client. The pool
 * size comes from configuration. Every request made through the client gets a 10 second connect
 * timeout and a 30 second socket timeout.
 */
package org.renterio.hxai.client;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.services.config.ConfigurationService;

public class HxAiHttpClientFactory {

    /**
     * Configuration key that sets both the total pool limit and the per-route pool limit.
     */
    protected static final String HXAI_CONNECTION_POOL_SIZE_MAX = "hxai.connection.pool.size.max";

    protected static int HXAI_CONNECTION_POOL_SIZE_DEFAULT = 16;

    protected static CloseableHttpClient client;

    private HxAiHttpClientFactory() {
    }

    public static synchronized CloseableHttpClient getClient() {
        if (client == null) {
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
            int poolMaxSize = Framework.getService(ConfigurationService.class)
                                       .getInteger(HXAI_CONNECTION_POOL_SIZE_MAX, HXAI_CONNECTION_POOL_SIZE_DEFAULT);
            cm.setMaxTotal(poolMaxSize);
            // The per-route limit equals the total, so with the default of 16 all 16 connections
            // may go to one host.
            cm.setDefaultMaxPerRoute(poolMaxSize);
            client = HttpClients.custom()
                                .setConnectionManager(cm)
                                .setDefaultRequestConfig(RequestConfig.custom()
                                                                      .setConnectTimeout(10000)
                                                                      .setSocketTimeout(30000)
                                                                      .build())
                                .build();
        }
        return client;
    }

    /**
     * Not synchronized with getClient; an IOException from closing is rethrown wrapped in a
     * RenterioException.
     */
    public static void close() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                throw new RenterioException(e);
            }
        }
    }

}
