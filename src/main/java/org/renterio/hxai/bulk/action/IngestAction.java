/*
 * Declares the two-stage stream topology for the ingest bulk action. Records from bulk/ingest
 * reach IngestAncestorsAndFoldersComputation, which reports on the status stream and can forward
 * the same record on its second output. That second output is the bulk/ingestContent stream, where
 * IngestContentComputation ingests the content and also reports on the shared status stream.
 */
package org.renterio.hxai.bulk.action;

import static org.renterio.ecm.core.bulk.BulkServiceImpl.STATUS_STREAM;
import static org.renterio.lib.stream.computation.AbstractComputation.INPUT_1;
import static org.renterio.lib.stream.computation.AbstractComputation.OUTPUT_1;
import static org.renterio.lib.stream.computation.AbstractComputation.OUTPUT_2;

import java.util.List;
import java.util.Map;

import org.renterio.hxai.bulk.computations.IngestAncestorsAndFoldersComputation;
import org.renterio.hxai.bulk.computations.IngestContentComputation;
import org.renterio.lib.stream.computation.Topology;
import org.renterio.runtime.stream.StreamProcessorTopology;

public class IngestAction implements StreamProcessorTopology {

    public static final String ACTION_NAME = "ingest";

    public static final String ACTION_FULL_NAME = "bulk/" + ACTION_NAME;

    @Override
    public Topology getTopology(Map<String, String> options) {
        // The second output's stream name is IngestContentComputation.NAME, the same name the
        // second computation reads as input, so the two must stay equal for forwarded records to
        // be consumed.
        return Topology.builder()
                       .addComputation(IngestAncestorsAndFoldersComputation::new,
                               List.of(INPUT_1 + ":" + ACTION_FULL_NAME, //
                                       OUTPUT_1 + ":" + STATUS_STREAM, //
                                       // content ingestion is forwarded to IngestContentComputation
                                       OUTPUT_2 + ":" + IngestContentComputation.NAME))
                       .addComputation(IngestContentComputation::new,
                               List.of(INPUT_1 + ":" + IngestContentComputation.NAME, OUTPUT_1 + ":" + STATUS_STREAM))
                       .build();
    }
}
