package org.renterio.hxai.client;

import java.io.Serializable;
import java.time.Instant;
import java.util.function.Supplier;

/**
 * Non expired value supplier.
 */
public class ExpiringValueSupplier<T> implements Serializable, Supplier<T> {

    /**
     * Each extension of this class supplies a value which may expire.
     */
    protected final T value;

    /**
     * Static expiration date
     */
    protected final Instant expiresAt;

    public ExpiringValueSupplier(T value, Instant expiresAt) {
        this.value = value;
        this.expiresAt = expiresAt;
    }

    /**
     * Gets the supplied value after verifying that it has not expired
     *
     * @return null when expired
     */
    @Override
    public T get() {
        // The comparison is strict, so the value is still returned at exactly expiresAt and null
        // from the next instant on. Callers must treat null as "fetch a new value".
        if (Instant.now().isAfter(expiresAt)) {
            return null;
        }
        return value;
    }
}
