/*
 * Marker interface with no members, shared by the mapping records and NucleusExternalEntity.
 */
package org.renterio.hxai.client.objects.json;

public interface NucleusMapping {

}
