/*
 * Stand-in of the Renterio platform: what a scroll is asked for.
 */
package org.renterio.ecm.core.api.scroll;

public record ScrollRequest(String query, int size) {
}
