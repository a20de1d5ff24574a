/*
 * Supplies the resolved set of property names of one mapping.
 */
package org.renterio.hxai.services;

import java.util.Set;

public interface IngestMappings {
    Set<String> getProperties();
}
