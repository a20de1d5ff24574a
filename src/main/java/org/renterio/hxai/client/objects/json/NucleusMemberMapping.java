/*
 * Pairs one external group id with one member's external user id.
 */
package org.renterio.hxai.client.objects.json;

public record NucleusMemberMapping(String externalGroupId, String memberExternalUserId) implements NucleusMapping {
}
