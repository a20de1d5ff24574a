/*
 * Lazily builds one process-wide fixed thread pool for HxAi work, sized from the
 * hxai.executor.pool.size.max configuration value with a fallback of 16. getExecutor is
 * synchronized, so concurrent first calls create a single pool that every caller shares, and
 * shutdown stops that pool when one exists.
 */
package org.renterio.hxai.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.services.config.ConfigurationService;

public class HxAiExecutorFactory {

    private static final Logger log = LogManager.getLogger(HxAiExecutorFactory.class);

    protected static String HXAI_EXECUTOR_POOL_SIZE_MAX = "hxai.executor.pool.size.max";

    protected static int HXAI_EXECUTOR_POOL_SIZE_DEFAULT = 16;

    protected static ExecutorService executor;

    private HxAiExecutorFactory() {

    }

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // The size is read only when the pool is first created, so a later change to the
            // configuration does not resize it.
            int nbThreads = Framework.getService(ConfigurationService.class).getInteger(HXAI_EXECUTOR_POOL_SIZE_MAX,
                    HXAI_EXECUTOR_POOL_SIZE_DEFAULT);
            log.debug(HxAiExecutorFactory.class.getSimpleName() + " initiating with " + nbThreads + " threads");
            executor = Executors.newFixedThreadPool(nbThreads);
            log.trace(HxAiExecutorFactory.class.getSimpleName() + " successfully initiated with " + nbThreads
                    + " threads");
        }
        return executor;
    }

    public static void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

}
