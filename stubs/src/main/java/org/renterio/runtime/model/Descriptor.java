/*
 * Stand-in of the Renterio platform: a contribution identified by its id.
 */
package org.renterio.runtime.model;

public interface Descriptor {
    String getId();
}
