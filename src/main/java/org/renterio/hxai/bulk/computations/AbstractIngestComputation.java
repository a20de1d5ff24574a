/*
 * Base class for the bulk ingest computations. It reads the ingestion options from the current
 * bulk command, builds one FacetedIngestDocumentSupervisor per document with those options, and
 * sends the supervisors to the HxAi service in groups. startBucket must run before
 * marshallAndMaybeIngest, because the builder reads the fields that startBucket fills. Subclasses
 * call marshallAndMaybeIngest for each document, which flushes by itself at the request limit, and
 * then call doIngest once to send what remains. Failures are counted as errors on the command's
 * status delta, and the bucket keeps going.
 */
package org.renterio.hxai.bulk.computations;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.PropertyException;
import org.renterio.ecm.core.api.validation.DocumentValidationException;
import org.renterio.ecm.core.bulk.action.computation.AbstractBulkComputation;
import org.renterio.hxai.client.objects.json.IngestDocument;
import org.renterio.hxai.client.objects.json.supervisors.FacetedIngestDocumentSupervisor;
import org.renterio.hxai.client.objects.json.supervisors.IngestDocumentSupervisor;
import org.renterio.hxai.services.HxAi;
import org.renterio.hxai.utils.IngestParamParser;
import org.renterio.runtime.api.Framework;

public abstract class AbstractIngestComputation extends AbstractBulkComputation {
    private static final Logger log = LogManager.getLogger(AbstractIngestComputation.class);
    
    /**
     * Names of the command parameters read in startBucket; they must match the keys used when the
     * bulk command is built.
     */
    public static final String AGGREGATE_DEFAULT_MAPPINGS = "aggregateDefaultMappings";

    public static final String AGGREGATE_DEFAULT_TRANSFORMATIONS = "aggregateDefaultTransformations";

    public static final String AGGREGATE_DEFAULT_PROPERTY_MAPPERS = "aggregateDefaultPropertyMappers";

    public static final String DRY_RUN_MODE = "dryRun";

    public static final String INLINE_MAPPINGS = "inlineMappings";

    public static final String INLINE_TRANSFORMATIONS = "inlineTransformations";

    public static final String INLINE_PROPERTY_MAPPERS = "inlinePropertyMappers";

    public static final String ONLY_CONTENT = "onlyContent";

    public static final String ONLY_ANCESTORS_AND_FOLDERS = "onlyAncestorsAndFolders";

    public static final String REPLACE_MAPPING = "replaceMapping";

    public static final String PERSIST_MAPPING = "persistMapping";

    /**
     * Size at which marshallAndMaybeIngest flushes the set; the test is for equality, so a set
     * filled one document at a time by that method never grows past it.
     */
    protected static final int MAX_ALLOWED_DOCUMENTS_PER_INGESTION_REQUEST = 100;

    /**
     * Default for subclasses with one output, which the topologies wire to the status stream.
     */
    protected static final int NB_OUTPUT_STREAMS = 1;

    /**
     * These three are boxed, so an absent parameter stays null instead of becoming false, and the
     * supervisor builder receives that null as is.
     */
    protected Boolean aggregateDefaultMappings;

    protected Boolean aggregateDefaultTransformations;

    protected Boolean aggregateDefaultPropertyMappers;

    protected boolean dryRun;

    /**
     * Filled by IngestParamParser from a parameter that may be given either as a single string or
     * as a list.
     */
    protected List<String> inlineMappings;

    protected List<String> inlineTransformations;

    protected List<String> inlinePropertyMappers;

    protected boolean onlyAncestorsAndFolders;

    protected boolean onlyContent;

    protected boolean replaceMapping;

    protected boolean persistMapping;

    /**
     * @return the list of mapping strings in the command
     */
    public List<String> getInlineMappings() {
        return inlineMappings;
    }

    public AbstractIngestComputation(String name, int nbOutputStreams) {
        super(name, nbOutputStreams);
    }

    /**
     * Reads the ingestion parameters of the current command.
     */
    public void startBucket(String bucketKey) {

        // All fields are overwritten on each bucket, so one instance can handle buckets of
        // different commands without carrying options over between them.
        inlineMappings = IngestParamParser.parseStringOrListParam(command.getParam(INLINE_MAPPINGS));
        aggregateDefaultMappings = command.getParam(AGGREGATE_DEFAULT_MAPPINGS);
        inlineTransformations = IngestParamParser.parseStringOrListParam(command.getParam(INLINE_TRANSFORMATIONS));
        aggregateDefaultTransformations = command.getParam(AGGREGATE_DEFAULT_TRANSFORMATIONS);
        inlinePropertyMappers = IngestParamParser.parseStringOrListParam(command.getParam(INLINE_PROPERTY_MAPPERS));
        aggregateDefaultPropertyMappers = command.getParam(AGGREGATE_DEFAULT_PROPERTY_MAPPERS);
        Boolean replaceParam = command.getParam(REPLACE_MAPPING);
        // An absent or null flag counts as false here and for dryRun, onlyAncestorsAndFolders and
        // onlyContent.
        this.replaceMapping = replaceParam != null && replaceParam;
        Boolean dryRunParam = command.getParam(DRY_RUN_MODE);
        this.dryRun = dryRunParam != null && dryRunParam;

        Boolean onlyAncestorsAndFoldersParam = command.getParam(ONLY_ANCESTORS_AND_FOLDERS);
        this.onlyAncestorsAndFolders = onlyAncestorsAndFoldersParam != null && onlyAncestorsAndFoldersParam;
        Boolean onlyContentParam = command.getParam(ONLY_CONTENT);
        this.onlyContent = onlyContentParam != null && onlyContentParam;

        Boolean persistMappingParam = command.getParam(PERSIST_MAPPING);
        // Unlike the other flags, persistMapping defaults to true: no parameter gives true, and
        // only an explicit false gives false.
        this.persistMapping = persistMappingParam == null || persistMappingParam;
    }

    /*
     * =============================================[ Aggregation logic ]==============
     */

    protected void marshallAndMaybeIngest(DocumentModel doc, Set<IngestDocumentSupervisor> supervisors) {
        // If the supervisor cannot be built because of a property or validation error, the
        // document counts as one error and is not added, but the size check below still runs on
        // the set as it stands.
        try {
            supervisors.add(new FacetedIngestDocumentSupervisor.Builder(doc).dryRun(dryRun)
                                                                            .persistMapping(persistMapping)
                                                                            .replaceMapping(replaceMapping)
                                                                            .inlineMappings(inlineMappings)
                                                                            .aggregateDefaultMappings(aggregateDefaultMappings)
                                                                            .inlineTransformations(inlineTransformations)
                                                                            .aggregateDefaultTransformations(aggregateDefaultTransformations)
                                                                            .inlinePropertyMappers(inlinePropertyMappers)
                                                                            .aggregateDefaultPropertyMappers(aggregateDefaultPropertyMappers)
                                                                            .build());
        } catch (PropertyException | DocumentValidationException e) {
            log.warn("Cannot save document: {}", doc, e);
            delta.inError(1,
                    String.format("Cannot save document: %s, %s", doc.getId(), e.getMessage()), 0);
        }
        try {
            // With a limit of 100, the add that brings the set to 100 triggers doIngest, which
            // clears the set, so counting starts again from zero for the next document.
            if (supervisors.size() == MAX_ALLOWED_DOCUMENTS_PER_INGESTION_REQUEST) {
                doIngest(supervisors);
            }
        } catch (PropertyException e) {
            log.warn("Cannot upload IngestDocument for: {}", doc, e);
            delta.inError(1, String.format("Cannot upload IngestDocument for: %s, %s", doc.getId(), e.getMessage()), 0);
        }
    }

    /**
     * Sends the whole set in one request; an empty or null set returns at once without calling the
     * service.
     */
    protected void doIngest(Set<IngestDocumentSupervisor> supervisors) {
        if (CollectionUtils.isEmpty(supervisors)) {
            return;
        }
        try {
            // ingestion
            Framework.getService(HxAi.class).ingest(supervisors, dryRun);
        } catch (IOException e) { // failed ingestion: mark as errors on the command
            log.error("Failed to ingest document set", e);
            String ids = supervisors.stream()
                                    .map(IngestDocumentSupervisor::getIdoc)
                                    .map(IngestDocument::getObjectId)
                                    .collect(Collectors.joining(", "));
            delta.inError(supervisors.size(),
                    String.format("Cannot ingest documents: [ %s ], %s", ids, e.getMessage()),
                    supervisors.size());
        } finally {
            // The set is cleared whether ingestion succeeded or failed, so callers can keep
            // reusing it, and the failed documents are not sent again by this instance.
            supervisors.clear();
        }
    }
}
