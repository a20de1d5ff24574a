/*
 * Stand-in of the Renterio platform: an access control entry, granting or denying a permission to a user or group.
 */
package org.renterio.ecm.core.api.security;

import java.io.Serializable;
import java.util.Objects;

public class ACE implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String username;

    protected final String permission;

    protected final boolean granted;

    public ACE(String username, String permission, boolean granted) {
        this.username = username;
        this.permission = permission;
        this.granted = granted;
    }

    public String getUsername() {
        return username;
    }

    public String getPermission() {
        return permission;
    }

    public boolean isGranted() {
        return granted;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ACE other && granted == other.granted && Objects.equals(username, other.username)
                && Objects.equals(permission, other.permission);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, permission, granted);
    }

    @Override
    public String toString() {
        return "ACE(" + username + ", " + permission + ", " + granted + ")";
    }
}
