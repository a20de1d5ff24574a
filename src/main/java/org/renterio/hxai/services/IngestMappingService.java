/*
 * Exposes the registered ingest mappings as sets of property names, the transformations for each
 * document type with a 'default' fallback, and the consumer registered for a property.
 */
package org.renterio.hxai.services;

import java.util.Set;
import java.util.function.Consumer;

import org.renterio.hxai.client.objects.json.IngestPropertyMappingContext;

public interface IngestMappingService {

    Set<String> getMapping(String mappingId);

    Set<String> getMappingForDoctypeOrDefault(String doctype);

    IngestTransformations getTransformationsForDoctypeOrDefault(String doctype);

    Consumer<IngestPropertyMappingContext> getPropertyMapper(String property);

}
