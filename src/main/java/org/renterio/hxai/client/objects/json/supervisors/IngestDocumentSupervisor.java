package org.renterio.hxai.client.objects.json.supervisors;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.hxai.client.objects.json.IngestDocument;

/**
 * <p>
 * Gives access to what is needed to assist the ingestion of a document: the document we're coming from and the
 * IngestDocument we're ingesting.
 * </p>
 */
public interface IngestDocumentSupervisor {
    /**
     * The repository document the ingestion reads from; getIdoc returns the IngestDocument built
     * from it.
     */
    DocumentModel getDoc();

    IngestDocument getIdoc();
}
