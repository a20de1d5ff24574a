/*
 * Stand-in of the Renterio platform: the names of the usual permissions.
 */
package org.renterio.ecm.core.api.security;

public final class SecurityConstants {

    public static final String READ = "Read";

    public static final String WRITE = "Write";

    private SecurityConstants() {
    }
}
