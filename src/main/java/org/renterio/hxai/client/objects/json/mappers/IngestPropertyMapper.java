/*
 * Names the consumer type for steps that fill an ingest property mapping context.
 */
package org.renterio.hxai.client.objects.json.mappers;

import java.util.function.Consumer;

import org.renterio.hxai.client.objects.json.IngestPropertyMappingContext;

public interface IngestPropertyMapper extends Consumer<IngestPropertyMappingContext> {
}
