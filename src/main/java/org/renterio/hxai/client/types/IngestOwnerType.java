package org.renterio.hxai.client.types;

/**
 * The kind of principal of an ACL entry.
 */
public enum IngestOwnerType {
    /**
     * Written by name as the type of an ingested ACL entry, e.g. "USER" for a single user.
     */
    USER,
    GROUP
}
