/*
 * Stand-in of the Renterio platform: the settings of the contributed bulk actions.
 */
package org.renterio.ecm.core.bulk;

public interface BulkAdminService {

    int getBucketSize(String action);
}
