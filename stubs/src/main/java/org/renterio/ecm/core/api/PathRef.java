/*
 * Stand-in of the Renterio platform: a reference to a document by its path.
 */
package org.renterio.ecm.core.api;

public record PathRef(String path) implements DocumentRef {
}
