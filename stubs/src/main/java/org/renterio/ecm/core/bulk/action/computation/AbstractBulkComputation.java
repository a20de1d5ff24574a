/*
 * Stand-in of the Renterio platform: a computation of a bulk action. It decodes the bucket, sets the command and the
 * delta (processed = bucket size), calls startBucket, runs compute per batch of the command's batch size (with the
 * repository's session), then endBucket, which sends the delta to the status stream.
 */
package org.renterio.ecm.core.bulk.action.computation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.bulk.BulkCodecs;
import org.renterio.ecm.core.bulk.BulkService;
import org.renterio.ecm.core.bulk.BulkServiceImpl;
import org.renterio.ecm.core.bulk.message.BulkBucket;
import org.renterio.ecm.core.bulk.message.BulkCommand;
import org.renterio.ecm.core.bulk.message.BulkStatus;
import org.renterio.lib.stream.computation.AbstractComputation;
import org.renterio.lib.stream.computation.ComputationContext;
import org.renterio.lib.stream.computation.Record;
import org.renterio.runtime.api.Framework;

public abstract class AbstractBulkComputation extends AbstractComputation {

    protected BulkCommand command;

    protected BulkStatus delta;

    public AbstractBulkComputation(String name, int nbOutputStreams) {
        super(name, 1, nbOutputStreams);
    }

    @Override
    public void processRecord(ComputationContext context, String inputStreamName, Record record) {
        BulkBucket bucket = BulkCodecs.getBucketCodec().decode(record.getData());
        command = getCommand(bucket.getCommandId());
        delta = BulkStatus.deltaOf(command.getId());
        delta.setProcessed(bucket.getIds().size());
        startBucket(record.getKey());
        List<String> ids = bucket.getIds();
        for (int i = 0; i < ids.size(); i += command.getBatchSize()) {
            processBatchOfDocuments(ids.subList(i, Math.min(ids.size(), i + command.getBatchSize())));
        }
        endBucket(context, delta);
        context.askForCheckpoint();
    }

    protected void processBatchOfDocuments(List<String> batch) {
        compute(Framework.getService(CoreSession.class), batch, command.getParams());
    }

    protected BulkCommand getCommand(String commandId) {
        return ((BulkServiceImpl) Framework.getService(BulkService.class)).getCommand(commandId);
    }

    /**
     * The stand-in cannot abort a command.
     */
    protected boolean isAbortedCommand(String commandId) {
        return false;
    }

    public void startBucket(String bucketKey) {
    }

    protected abstract void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties);

    public void endBucket(ComputationContext context, BulkStatus delta) {
        context.produceRecord(OUTPUT_1, Record.of(command.getId(), BulkCodecs.getStatusCodec().encode(delta)));
    }

    protected List<DocumentModel> loadDocuments(CoreSession session, List<String> ids) {
        return ids.stream().map(id -> session.getDocument(new IdRef(id))).toList();
    }
}
