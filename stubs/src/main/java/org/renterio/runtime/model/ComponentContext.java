/*
 * Stand-in of the Renterio platform: what a component is started and stopped with.
 */
package org.renterio.runtime.model;

public record ComponentContext(String name) {
}
