/*
 * Second stage of the ingest action. It consumes records on bulk/ingestContent, loads each batch
 * of documents, and ingests their content through the shared aggregation in
 * AbstractIngestComputation, then sends the rest at the end of each batch.
 */
package org.renterio.hxai.bulk.computations;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.bulk.message.BulkStatus;
import org.renterio.hxai.client.objects.json.supervisors.IngestDocumentSupervisor;
import org.renterio.lib.stream.computation.ComputationContext;

/**
 * Compute ingestion of content
 */
public class IngestContentComputation extends AbstractIngestComputation {

    private static final Logger log = LogManager.getLogger(IngestContentComputation.class);

    /**
     * Used both as this computation's name and as the stream the first stage forwards to, as wired
     * in IngestAction.
     */
    public static final String NAME = "bulk/ingestContent";

    public IngestContentComputation() {
        this(NAME, NB_OUTPUT_STREAMS);
    }

    public IngestContentComputation(String name, int nbOutputStreams) {
        super(name, nbOutputStreams);
    }

    @Override
    protected void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties) {
        log.debug("Preparing a set of {} documents to ingest.", ids::size);
        Set<IngestDocumentSupervisor> supervisors = new HashSet<>();
        // Folders are left to the first stage, except in onlyContent mode, where the first stage
        // forwards the bucket without processing it, so folders are only ingested here.
        for (DocumentModel doc : loadDocuments(session, ids)) {
            // we ingest the content only when it's not a folder or when we only push the content
            if (!doc.isFolder() || onlyContent) {
                marshallAndMaybeIngest(doc, supervisors);
            }
        }
        // Sends the supervisors left below the 100-document limit, so no document waits for the
        // next batch.
        doIngest(supervisors);
    }

    @Override
    public void endBucket(ComputationContext context, BulkStatus delta) {
        log.debug("Done ingesting a bucket of {} documents.", delta.getProcessed());
        // Adds a constant merge entry to the result of every bucket before the parent class sends
        // the status.
        delta.mergeResult(Map.of("merge", true));
        super.endBucket(context, delta);
    }
}
