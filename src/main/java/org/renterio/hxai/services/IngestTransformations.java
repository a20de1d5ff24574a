/*
 * Applies a chain of transformations to one ingest property and returns the resulting property.
 */
package org.renterio.hxai.services;

import org.renterio.hxai.client.objects.json.IngestProperty;

public interface IngestTransformations {

    IngestProperty chainTransformations(IngestProperty property);

}
