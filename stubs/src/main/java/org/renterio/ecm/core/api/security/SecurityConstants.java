/*
 * Stand-in of the Renterio platform: the names of the usual permissions and of the everyone group.
 */
package org.renterio.ecm.core.api.security;

public final class SecurityConstants {

    public static final String READ = "Read";

    public static final String WRITE = "Write";

    public static final String EVERYONE = "Everyone";

    private SecurityConstants() {
    }
}
