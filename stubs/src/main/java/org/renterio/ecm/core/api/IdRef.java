/*
 * Stand-in of the Renterio platform: a reference to a document by its id.
 */
package org.renterio.ecm.core.api;

public record IdRef(String id) implements DocumentRef {
}
