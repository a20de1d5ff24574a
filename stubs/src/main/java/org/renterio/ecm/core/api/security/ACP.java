/*
 * Stand-in of the Renterio platform: the access control policy of a document, its ordered list of ACLs.
 */
package org.renterio.ecm.core.api.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ACP implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final List<ACL> acls = new ArrayList<>();

    public ACL getACL(String name) {
        for (ACL acl : acls) {
            if (Objects.equals(acl.getName(), name)) {
                return acl;
            }
        }
        return null;
    }

    public void addACE(String aclName, ACE ace) {
        ACL acl = getACL(aclName);
        if (acl == null) {
            acl = new ACL(aclName);
            acls.add(acl);
        }
        acl.add(ace);
    }

    public List<ACL> getACLs() {
        return acls;
    }
}
