/*
 * Set of ingest documents; IngestDocument does not override equals or hashCode, so duplicates are
 * judged by object identity.
 */
package org.renterio.hxai.client.objects.json;

import java.util.HashSet;

public class IngestDocumentSet extends HashSet<IngestDocument> {
}
