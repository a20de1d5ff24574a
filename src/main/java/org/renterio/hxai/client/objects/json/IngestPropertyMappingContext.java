/*
 * Groups a document supervisor, a property map and a target XPath into one IngestConsumable value.
 */
package org.renterio.hxai.client.objects.json;

import java.util.Map;

import org.renterio.hxai.client.objects.json.supervisors.IngestDocumentSupervisor;
import org.renterio.hxai.consumers.IngestConsumable;

public record IngestPropertyMappingContext(
        IngestDocumentSupervisor supervisor,
        Map<String, IngestProperty> props,
        String targetXPath
) implements IngestConsumable {
}
