package org.renterio.hxai.bulk.computations;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.common.utils.Path;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.bulk.BulkCodecs;
import org.renterio.ecm.core.bulk.BulkService;
import org.renterio.ecm.core.bulk.message.BulkBucket;
import org.renterio.ecm.core.bulk.message.BulkStatus;
import org.renterio.hxai.bulk.action.IngestAction;
import org.renterio.hxai.client.objects.json.supervisors.IngestDocumentSupervisor;
import org.renterio.hxai.utils.IngestDocumentUtils;
import org.renterio.lib.stream.computation.ComputationContext;
import org.renterio.lib.stream.computation.Record;
import org.renterio.runtime.api.Framework;

/**
 * Compute ingestion of ancestors and folders.
 */
public class IngestAncestorsAndFoldersComputation extends AbstractIngestComputation {

    private static final Logger log = LogManager.getLogger(IngestAncestorsAndFoldersComputation.class);

    public static final String ANCESTORS_RESULT_KEY = "ancestors";

    /**
     * Once a command's cache grows past MAX_CACHED_ANCESTORS paths, it is cut down to the first
     * MIN_CACHED_ANCESTORS in sort order.
     */
    protected static final int MAX_CACHED_ANCESTORS = 10000;

    protected static final int MIN_CACHED_ANCESTORS = 100;

    /**
     * OUTPUT_1 goes to the status stream; OUTPUT_2 forwards buckets to IngestContentComputation.
     */
    protected static final int NB_OUTPUT_STREAMS = 2;

    // keep track of ingested ancestors per command in order to avoid ingesting them multiple times in the computation;
    // the cache of a command is discarded once all its documents have been processed
    protected Map<String, Integer> ancestorsCount = new HashMap<>();
    protected Map<String, SortedSet<Path>> cachedAncestors = new HashMap<>();
    /**
     * Per command, the number of ids received so far, compared with the command total to decide
     * when the cache can be dropped.
     */
    protected final Map<String, Long> counters = new HashMap<>();
    /**
     * Per command, the total taken from the bulk status; a total of 0 is never kept.
     */
    protected final Map<String, Long> totals = new HashMap<>();

    public IngestAncestorsAndFoldersComputation() {
        this(IngestAction.ACTION_FULL_NAME, NB_OUTPUT_STREAMS);
    }

    public IngestAncestorsAndFoldersComputation(String name, int nbOutputStreams) {
        super(name, nbOutputStreams);
    }

    /**
     * Override method and not {@link #compute(CoreSession, List, Map)} so that:
     * <ul>
     * <li>ancestors and folders are not ingested if {@link #ONLY_CONTENT} is true
     * <li>ancestors and folders are ingested first
     * <li>the content ingestion can be forwarded to the second output stream, consumed by
     * {@link IngestContentComputation}
     * </ul>
     */
    @Override
    public void processRecord(ComputationContext context, String inputStreamName, Record record) {
        // The parameters must be read before branching, since onlyContent decides whether this
        // stage runs at all.
        BulkBucket bucket = BulkCodecs.getBucketCodec().decode(record.getData());
        command = getCommand(bucket.getCommandId());
        if (command != null) {
            startBucket(record.getKey());
        }
        if (command != null && onlyContent) {
            // With onlyContent this stage is skipped. The bucket is not counted here, and its
            // status is left to IngestContentComputation.
            context.produceRecord(OUTPUT_2, record);
        } else {
            if (command != null) {
                // Counted before processing, so clearCacheIfTotalReached in endBucket already sees
                // this bucket.
                counters.merge(command.getId(), (long) bucket.getIds().size(), Long::sum);
                cachedAncestors.putIfAbsent(command.getId(), newSortedSet());
                ancestorsCount.putIfAbsent(command.getId(), 0);
            }
            // With onlyAncestorsAndFolders the base class handles the bucket, and nothing is
            // forwarded to the content stage.
            if (command != null && onlyAncestorsAndFolders) {
                // continue as usual and let AbstractBulkComputation process the record
                super.processRecord(context, inputStreamName, record);
            } else if (command != null) {
                // Delta for this bucket; marshallAndMaybeIngest and doIngest record their errors
                // in it.
                delta = BulkStatus.deltaOf(command.getId());
                // process the bucket in batches of the command batch size
                for (List<String> batch : Lists.partition(bucket.getIds(), command.getBatchSize())) {
                    processBatchOfDocuments(batch);
                }
                endBucket(context, delta);
                // Forwarded only after the whole bucket is done, so content is ingested after its
                // ancestors and folders.
                context.produceRecord(OUTPUT_2, record);
            } else if (isAbortedCommand(bucket.getCommandId())) {
                // this is a case when a command has been aborted - in this case, keep consuming
                // the messages for the aborted command but do nothing
                log.debug("Skipping aborted command: {}", bucket.getCommandId());
            } else {
                log.warn("Skipping unknown command: {}, offset: {}.", bucket.getCommandId(), context.getLastOffset());
            }
        }
        // A checkpoint is requested after every record, whichever branch ran, including skipped
        // commands.
        context.askForCheckpoint();
    }

    /**
     * @inheritDoc Ingest documents one by one so that we can cumulate ingest documents up to
     *             {@link #MAX_ALLOWED_DOCUMENTS_PER_INGESTION_REQUEST}.
     */
    @Override
    protected void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties) {
        log.debug("Preparing a set of {} documents to ingest.", ids::size);
        Set<IngestDocumentSupervisor> supervisors = new HashSet<>();
        // Starts null for every batch, so the first document of a batch is compared with nothing.
        DocumentModel previous = null;
        for (DocumentModel doc : loadDocuments(session, ids)) {
            // don't ingest folders twice and skip them quickly by iterating on path elements
            List<DocumentModel> divergentAncestors = IngestDocumentUtils.getDivergentAncestors(previous, doc);
            if (doc.isFolder()) {
                // A folder is ingested here as itself; IngestContentComputation skips folders
                // unless onlyContent is set.
                divergentAncestors.add(doc);
            }
            for (DocumentModel d : divergentAncestors) {
                // The path cache prevents repeats across batches and buckets of the same command.
                // A path dropped by maintainCacheSize can be ingested again.
                if (!cachedAncestors.get(command.getId()).contains(d.getPath())) {
                    marshallAndMaybeIngest(d, supervisors);
                    // Only real ancestors are counted in the result, not the document itself when
                    // it is a folder.
                    if (d != doc) {
                        ancestorsCount.merge(command.getId(), 1, Integer::sum);
                    }
                    cachedAncestors.get(command.getId()).add(d.getPath());
                }
            }
            maintainCacheSize(MIN_CACHED_ANCESTORS, MAX_CACHED_ANCESTORS);
            previous = doc;
        }
        // Sends what is left below the request limit.
        doIngest(supervisors);
    }

    @Override
    public void endBucket(ComputationContext context, BulkStatus delta) {
        // Reports the ancestors ingested for this bucket only, then resets the count for the next
        // bucket.
        delta.mergeResult(Map.of(ANCESTORS_RESULT_KEY, ancestorsCount.get(command.getId())));
        ancestorsCount.put(command.getId(), 0);
        clearCacheIfTotalReached();
        super.endBucket(context, delta);
    }

    protected void clearCacheIfTotalReached() {
        // getTotal returns Long.MAX_VALUE while the total is unknown, which keeps the cache alive.
        // Example: with a total of 250 and buckets of 100, 100 and 50, the cache is dropped after
        // the third bucket.
        if (getTotal(command.getId()) <= counters.get(command.getId())) {
            counters.remove(command.getId());
            totals.remove(command.getId());
            cachedAncestors.remove(command.getId());
            ancestorsCount.remove(command.getId());
        }
    }

    protected SortedSet<Path> newSortedSet() {
        // Shallowest paths sort first and ties are broken by the string form, so a trim keeps the
        // paths closest to the root.
        return new TreeSet<>(Comparator.comparingInt(Path::segmentCount).thenComparing(Path::toString));
    }

    protected void maintainCacheSize(int min, int max) {
        SortedSet<Path> commandCache = cachedAncestors.get(command.getId());
        // Example: at 10001 entries, the set is rebuilt from its first 100 paths.
        if (commandCache.size() > max) {
            SortedSet<Path> newSet = newSortedSet();
            Iterator<Path> i = commandCache.iterator();
            while (newSet.size() < min) {
                newSet.add(i.next());
            }
            cachedAncestors.put(command.getId(), newSet);
        }
    }

    protected Long getTotal(String commandId) {
        Long total = totals.computeIfAbsent(commandId,
                id -> Framework.getService(BulkService.class).getStatus(id).getTotal());
        if (total == 0) {
            // not known yet (still scrolling): read it again next time
            totals.remove(commandId);
            return Long.MAX_VALUE;
        }
        return total;
    }

}
