package org.renterio.hxai.client.objects.json.supervisors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.PropertyException;
import org.renterio.hxai.client.objects.json.IngestDocument;
import org.renterio.hxai.client.objects.json.IngestProperty;
import org.renterio.hxai.client.objects.json.IngestPropertyMappingContext;
import org.renterio.hxai.consumers.IngestConsumable;
import org.renterio.hxai.services.IngestMappingService;
import org.renterio.hxai.services.IngestTransformations;
import org.renterio.hxai.services.SimpleIngestMappings;
import org.renterio.hxai.services.SimpleIngestTransformations;
import org.renterio.hxai.utils.IngestConsumerFinder;
import org.renterio.hxai.utils.IngestDocumentUtils;
import org.renterio.hxai.utils.IngestParamParser;
import org.renterio.runtime.api.Framework;

/**
 * An IngestDocumentSupervisor that exposes the Hxai facet on the
 * DocumentModel
 */
public final class FacetedIngestDocumentSupervisor implements IngestDocumentSupervisor {

    private static final Logger log = LogManager.getLogger(FacetedIngestDocumentSupervisor.class);

    public static final String HXAI_FACET = "Hxai";

    // XPATHS for the various Hxai schema fields

    public static final String HXAI_FACET_MAPPINGS = "hxai:mappings";

    public static final String HXAI_FACET_AGGREGATE_DEFAULT_MAPPINGS = "hxai:aggregateDefaultMappings";

    public static final String HXAI_FACET_TRANSFORMATIONS = "hxai:transformations";

    public static final String HXAI_FACET_AGGREGATE_DEFAULT_TRANSFORMATIONS = "hxai:aggregateDefaultTransformations";

    public static final String HXAI_FACET_PROPERTY_MAPPERS = "hxai:propertyMappers";

    public static final String HXAI_FACET_AGGREGATE_DEFAULT_PROPERTY_MAPPERS = "hxai:aggregateDefaultPropertyMappers";

    // needed to retrieve/record user customizations and resources
    private final DocumentModel doc;

    // property mappers should not access this object directly; they work on the
    // map of properties passed through IngestPropertyMappingContext
    private final IngestDocument idoc;

    private final boolean dryRun;

    // do we persist these settings on the HXAI facet?
    private final boolean persistMapping;

    // do we replace the mapping settings on the HXAI facet?
    // whether or not we persist them depends of persistMapping
    private final boolean replaceMapping;

    // what properties we map from the original document
    // (not blob metadata)
    private final List<String> customMappings;

    // should we include default property mappings?
    private final boolean aggregateDefaultMappings;

    // what transformations we want to run on properties in this document
    private final List<String> customTransformations;

    // should we include default property transformations for this document?
    private final boolean aggregateDefaultTransformations;

    // property mappers we need to apply to this IngestDocument (they are
    // still subject to aggregation)
    private final Map<String, Consumer<? extends IngestConsumable>> propertyMappers;

    // string representation of property mappers
    private final List<String> customPropertyMappers;

    // whether we aggregate default property mappers with our own mapping
    private final boolean aggregateDefaultPropertyMappers;

    /**
     * Order matters: replaceMapping must be set before computeInlineParam reads it, and every
     * setting must be computed before the mapping below uses it.
     */
    private FacetedIngestDocumentSupervisor(Builder b) {
        doc = b.doc;
        dryRun = b.dryRun;
        persistMapping = b.persistMapping;
        replaceMapping = b.replaceMapping;

        // compute the inline mappings for this IngestDocument
        customMappings = computeInlineParam(b.inlineMappings, HXAI_FACET_MAPPINGS);
        // A null parameter means not given, so the value stored on the facet is used.
        aggregateDefaultMappings = computeAggregationParam(b.aggregateDefaultMappings, HXAI_FACET_AGGREGATE_DEFAULT_MAPPINGS);

        // compute the inline transformations for this IngestDocument
        customTransformations = computeInlineParam(b.inlineTransformations,
                HXAI_FACET_TRANSFORMATIONS);
        aggregateDefaultTransformations = computeAggregationParam(b.aggregateDefaultTransformations,
                HXAI_FACET_AGGREGATE_DEFAULT_TRANSFORMATIONS);

        // compute the inline property mappers for this IngestDocument
        propertyMappers = new HashMap<>();
        customPropertyMappers = new ArrayList<>();
        // Each mapper string is kept as text for the facet and resolved to a consumer keyed by its
        // target property; two mappers for the same target leave only the last.
        for (String m : computeInlineParam(b.inlinePropertyMappers, HXAI_FACET_PROPERTY_MAPPERS)) {
            customPropertyMappers.add(m);
            IngestConsumerFinder.IngestPropertyMapperTargetAndConsumer targetAndCommandLine = IngestConsumerFinder.getPropertyMapperParsedTargetFromCommandLine(
                    m);
            propertyMappers.put(targetAndCommandLine.target(),
                    IngestConsumerFinder.find(IngestConsumerFinder.HXAI_INGEST_MAPPERS_PACKAGE,
                    targetAndCommandLine.commandLine(), true));
        }
        aggregateDefaultPropertyMappers = computeAggregationParam(b.aggregateDefaultPropertyMappers,
                HXAI_FACET_AGGREGATE_DEFAULT_PROPERTY_MAPPERS);

        // finally, assign the IngestDocument once we're ready to go
        idoc = new IngestDocument(doc.getId(),
                IngestDocumentUtils.getReadAcls(doc),
                IngestDocumentUtils.getAncestorIds(doc));
        // idoc must exist before mapping, since mapped and transformed properties are added to it.
        mapMetadataProperties();
        // Runs after mapping, so the facet records the merged lists computed above.
        updateHxAiFacet();
    }

    /**
     * Computes mapping values for a list parameter, merging it with the values stored on the facet. Stored values
     * are only retrieved when we are not running in replace mode.
     */
    private List<String> computeInlineParam(List<String> inlineParam, String propPath) {
        // Replace mode or no facet: only the inline values count, and null becomes an empty list.
        if (replaceMapping || !doc.hasFacet(HXAI_FACET)) {
            return inlineParam == null ? List.of() : inlineParam;
        }
        // The stored value is read as a String array.
        List<String> storedInlineMapping =
                doc.getPropertyValue(propPath) != null ?
                        Arrays.asList((String[]) doc.getPropertyValue(propPath))
                        : null;
        // Stored values come first; duplicates keep their first place, so stored [a, b] with
        // inline [b, c] gives [a, b, c]. The result cannot be modified.
        return Stream.of(storedInlineMapping, inlineParam)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .distinct()
                .toList();
    }

    /**
     * Computes aggregation values for a boolean parameter. When the parameter is not given, the value stored on the
     * facet is used, defaulting to true.
     */
    private boolean computeAggregationParam(Boolean aggregateDefaultParam, String propPath) {
        // An explicit value wins even in replace mode; replaceMapping is not consulted here.
        if (aggregateDefaultParam != null) {
            return aggregateDefaultParam;
        }
        Serializable storedAggregateDefaultMapping =
                doc.hasFacet(HXAI_FACET) ?
                        doc.getPropertyValue(propPath)
                        : null;

        // No facet or no stored value means true.
        return storedAggregateDefaultMapping == null || (Boolean) storedAggregateDefaultMapping;
    }

    /**
     * Map metadata properties
     */
    private void mapMetadataProperties() {
        // A set, so a property named in both default and custom mappings is mapped once; order is
        // not kept.
        Set<String> metadataProperties = new HashSet<>();
        if (aggregateDefaultMappings) {
            metadataProperties.addAll(Framework.getService(IngestMappingService.class)
                    .getMappingForDoctypeOrDefault(doc.getType()));
        }
        if (CollectionUtils.isNotEmpty(customMappings)) {
            metadataProperties.addAll(customMappings);
        }
        // Properties go into a temporary map first and reach idoc only after being transformed.
        HashMap<String, IngestProperty> tempProps = new HashMap<>();
        computeIngestProperties(tempProps, metadataProperties);
        transformIngestProperties(tempProps);
    }

    /**
     * Updates the map of properties with Renterio Property/IngestProperty mappings.
     *
     * @param tempProps            the property map that we need to update
     * @param metadataProperties   the properties we need to map over
     *
     * @see org.renterio.hxai.client.objects.json.IngestPropertyMappingContext
     */
    private void computeIngestProperties(Map<String, IngestProperty> tempProps,
                                         Set<String> metadataProperties) {
        // Each name from SimpleIngestMappings is mapped by a custom mapper, a default mapper, or
        // the plain document value.
        for (String p : new SimpleIngestMappings(metadataProperties.stream().toList()).getProperties()) {
            // we first check if this IngestDocument has configured its own property mappers
            Consumer<IngestPropertyMappingContext> ingestPropertyMapper = (Consumer<IngestPropertyMappingContext>) propertyMappers.get(
                    p);
            // allows overwriting default property mappers with custom mappers
            if (ingestPropertyMapper == null && aggregateDefaultPropertyMappers) {
                // Default mappers are looked up only when no custom mapper targets this property
                // and aggregation is on; the cast above assumes every mapper accepts an
                // IngestPropertyMappingContext.
                ingestPropertyMapper = Framework.getService(IngestMappingService.class).getPropertyMapper(p);
            }
            // if so, we use them to map the property
            if (ingestPropertyMapper != null) {
                // The mapper writes into tempProps through the context, not into idoc.
                ingestPropertyMapper.accept(new IngestPropertyMappingContext(this, tempProps, p));
                // if not, we check if this property is defined on the document
            } else {
                try {
                    // A name the document does not define throws PropertyException; it is logged
                    // at trace level and skipped.
                    Serializable v = doc.getPropertyValue(p);
                    if (v != null) { // don't bother binding a property when absent
                        // map the Renterio property to an ingestible IngestProperty
                        IngestProperty ordinary = new IngestProperty(p, v);
                        // Keyed by the IngestProperty's own key, which may differ from p.
                        idoc.addPropertyEntry(tempProps, ordinary.getKey(), ordinary);
                    }
                } catch (PropertyException e) {
                    log.trace("property {} not found for document: {} during mapping. Ignoring it.", p, doc.getId());
                }
            }
        }
    }

    /**
     * Runs mapped IngestProperties through the IngestTransformations configured on this IngestDocument
     *
     * @see IngestTransformations
     *
     * @param tempProps the properties to transform
     */
    private void transformIngestProperties(Map<String, IngestProperty> tempProps) {
        // Every property goes through every transformation: defaults first, then inline ones in
        // listed order.
        for (Map.Entry<String, IngestProperty> e : tempProps.entrySet()) {
            IngestProperty property = e.getValue();
            // note: we chain all transformations (they are computed once and cached on the IngestDocument)
            for (IngestTransformations t : computeTransformations(idoc)) {
                property = t.chainTransformations(property);
            }
            // Stored under the key the transformations produced, which may differ from the
            // original one.
            idoc.addPropertyEntry(idoc.getProperties(), property.getKey(), property);
        }
    }

    /**
     * The cached list is set even when empty, so it is built once per IngestDocument.
     */
    private List<IngestTransformations> computeTransformations(IngestDocument idoc) {
        // the transformations for this IngestDocument are only computed once!
        if (idoc.getCachedTransformations() != null) {
            return idoc.getCachedTransformations();
        }
        ArrayList<IngestTransformations> transformationList = new ArrayList<>(2);
        if (aggregateDefaultTransformations) {
            IngestTransformations defaultTransformations =
                    Framework.getService(IngestMappingService.class)
                            .getTransformationsForDoctypeOrDefault(doc.getType());
            if (defaultTransformations != null) {
                transformationList.add(defaultTransformations);
            }
        }
        if (CollectionUtils.isNotEmpty(customTransformations)) {
            List<String> inlineTransformationDescriptors =
                    IngestParamParser.parseStringOrListParam(customTransformations);
            for (String itd : inlineTransformationDescriptors) {
                transformationList.add(new SimpleIngestTransformations(itd));
            }
        }
        // note that we cache all transformations for this IngestDocument
        idoc.setCachedTransformations(transformationList);
        return transformationList;
    }

    /**
     * Persists the mapping settings on the Hxai facet when persistence is requested and we are not in dry-run mode.
     */
    public void updateHxAiFacet() {
        // Both are required; a dry run never writes to the document.
        if (persistMapping && !dryRun) {
            // The flag is set even when nothing ends up being saved.
            doc.putContextData("ingested-by-explicit-request", true);
            // idempotent operation, we always ensure the facet is available
            boolean dirty = doc.addFacet(HXAI_FACET);
            // avoid work when dealing with folders
            if (!doc.isFolder()) {
                doc.setPropertyValue(HXAI_FACET_MAPPINGS, (Serializable) customMappings);
                doc.setPropertyValue(HXAI_FACET_AGGREGATE_DEFAULT_MAPPINGS, aggregateDefaultMappings);

                doc.setPropertyValue(HXAI_FACET_TRANSFORMATIONS, (Serializable) customTransformations);
                doc.setPropertyValue(HXAI_FACET_AGGREGATE_DEFAULT_TRANSFORMATIONS, aggregateDefaultTransformations);

                doc.setPropertyValue(HXAI_FACET_PROPERTY_MAPPERS, (Serializable) customPropertyMappers);
                doc.setPropertyValue(HXAI_FACET_AGGREGATE_DEFAULT_PROPERTY_MAPPERS, aggregateDefaultPropertyMappers);
            }
            // Saves only when the facet was just added or a property changed.
            if (dirty || doc.isDirty()) {
                log.trace("updated {} facet for document: {}", HXAI_FACET, doc);
                doc.getCoreSession().saveDocument(doc);
            }
        }
    }

    @Override
    public DocumentModel getDoc() {
        return doc;
    }

    @Override
    public IngestDocument getIdoc() {
        return idoc;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the document id only, so supervisors of one document with different
        // settings are equal.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FacetedIngestDocumentSupervisor that = (FacetedIngestDocumentSupervisor) o;
        return Objects.equals(doc.getId(), that.doc.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(doc.getId());
    }

    /**
     * Only the document is required. Unset Boolean flags stay null and fall back to the facet;
     * unset lists are treated as empty or merged with the facet.
     */
    public static final class Builder {
        private final DocumentModel doc;

        private boolean dryRun;
        private boolean persistMapping;
        private boolean replaceMapping;

        private List<String> inlineMappings;
        private Boolean aggregateDefaultMappings;

        private List<String> inlineTransformations;
        private Boolean aggregateDefaultTransformations;

        private List<String> inlinePropertyMappers;
        private Boolean aggregateDefaultPropertyMappers;

        public Builder(DocumentModel doc) {
            this.doc = doc;
        }

        public Builder dryRun(boolean dryRun) {
            this.dryRun = dryRun;
            return this;
        }

        public Builder persistMapping(boolean persistMapping) {
            this.persistMapping = persistMapping;
            return this;
        }

        public Builder replaceMapping(boolean replaceMapping) {
            this.replaceMapping = replaceMapping;
            return this;
        }

        /**
         * Wraps the string in an unmodifiable one-element list; List.of rejects null.
         */
        public Builder inlineMappings(String inlineMapping) {
            this.inlineMappings = List.of(inlineMapping);
            return this;
        }

        public Builder inlineMappings(List<String> inlineMapping) {
            this.inlineMappings = inlineMapping;
            return this;
        }

        public Builder aggregateDefaultMappings(Boolean aggregateDefaultMapping) {
            this.aggregateDefaultMappings = aggregateDefaultMapping;
            return this;
        }

        public Builder inlineTransformations(String inlineTransformations) {
            this.inlineTransformations = List.of(inlineTransformations);
            return this;
        }

        public Builder inlineTransformations(List<String> inlineTransformations) {
            this.inlineTransformations = inlineTransformations;
            return this;
        }

        public Builder aggregateDefaultTransformations(Boolean aggregateDefaultTransformations) {
            this.aggregateDefaultTransformations = aggregateDefaultTransformations;
            return this;
        }

        public Builder inlinePropertyMappers(String inlinePropertyMappers) {
            this.inlinePropertyMappers = List.of(inlinePropertyMappers);
            return this;
        }

        public Builder inlinePropertyMappers(List<String> inlinePropertyMappers) {
            this.inlinePropertyMappers = inlinePropertyMappers;
            return this;
        }

        public Builder aggregateDefaultPropertyMappers(Boolean aggregateDefaultPropertyMappers) {
            this.aggregateDefaultPropertyMappers = aggregateDefaultPropertyMappers;
            return this;
        }

        /**
         * Building maps the properties and can save the document.
         */
        public FacetedIngestDocumentSupervisor build() {
            return new FacetedIngestDocumentSupervisor(this);
        }
    }

}
