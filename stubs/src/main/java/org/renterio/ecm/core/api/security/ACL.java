/*
 * Stand-in of the Renterio platform: a named, ordered list of access control entries.
 */
package org.renterio.ecm.core.api.security;

import java.util.ArrayList;

public class ACL extends ArrayList<ACE> {

    private static final long serialVersionUID = 1L;

    public static final String LOCAL_ACL = "local";

    protected final String name;

    public ACL(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
