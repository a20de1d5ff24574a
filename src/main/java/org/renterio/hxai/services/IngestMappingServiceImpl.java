/*
 * Reads the ingest contributions when the component starts and fills three maps: mapping sets by
 * descriptor id, transformations by descriptor id and property-mapper consumers by target
 * property. The IngestMappingService lookups are served from these maps. start must run first, and
 * it also calls the HxAi HTTP client and executor factories; stop clears the maps and then closes
 * and shuts down those factories. Mapping descriptors are processed depth-first, with a path list
 * that detects cycles, so that every '@' reference is registered before the mapping that uses it.
 */
package org.renterio.hxai.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.hxai.client.HxAiExecutorFactory;
import org.renterio.hxai.client.HxAiHttpClientFactory;
import org.renterio.hxai.client.objects.json.IngestPropertyMappingContext;
import org.renterio.hxai.utils.IngestConsumerFinder;
import org.renterio.runtime.model.ComponentContext;
import org.renterio.runtime.model.DefaultComponent;

public class IngestMappingServiceImpl extends DefaultComponent implements IngestMappingService {
    private static final Logger log = LogManager.getLogger(IngestMappingServiceImpl.class);

    /**
     * Keyed by descriptor id and filled in start. getMapping reads it, and getMapping is what
     * SimpleIngestMappings calls to expand '@' references.
     */
    protected final Map<String, SimpleIngestMappings> mappings = new HashMap<>();
    /**
     * Keyed by target property; a later command line with the same target replaces the earlier
     * consumer.
     */
    protected final Map<String, Consumer<IngestPropertyMappingContext>> propertyMappers = new HashMap<>();
    protected final Map<String, IngestTransformations> transformations = new HashMap<>();

    @Override
    public void start(ComponentContext context) {
        super.start(context);

        // A single path list is passed for all top-level mapping descriptors, and
        // processMappingDescriptor empties it when each one finishes.
        final List<IngestDescriptor> dependents = new ArrayList<>();
        this.<IngestDescriptor> getDescriptors("ingestMappings").forEach(d -> processMappingDescriptor(d, dependents));

        this.<IngestDescriptor> getDescriptors("ingestTransformations").forEach(this::processTransformationsDescriptor);

        this.<IngestDescriptor> getDescriptors("ingestPropertyMappers").forEach(this::processPropertyMappersDescriptor);

        // Both factories are called at start and released again in stop.
        HxAiHttpClientFactory.getClient();
        HxAiExecutorFactory.getExecutor();
    }

    @Override
    public void stop(ComponentContext context) throws InterruptedException {
        super.stop(context);
        mappings.clear();
        propertyMappers.clear();
        transformations.clear();

        HxAiHttpClientFactory.close();
        HxAiExecutorFactory.shutdown();
    }

    /**
     * IngestConsumerFinder splits each command line into a target property and the remaining
     * command line, and that remainder selects a consumer from the mappers package. Any failure,
     * including one from the finder, is rethrown as a RenterioException carrying the descriptor
     * id.
     */
    protected void processPropertyMappersDescriptor(IngestDescriptor descriptor) {
        for (IngestItemDescriptor d : descriptor.getItemDescriptors()) {
            var clines = d.getCommandLines();
            for (String cline : clines) {
                try {
                    var targetAndCline =
                            IngestConsumerFinder.getPropertyMapperParsedTargetFromCommandLine(cline);
                    String property = targetAndCline.target();
                    propertyMappers.put(property, IngestConsumerFinder.find(IngestConsumerFinder.HXAI_INGEST_MAPPERS_PACKAGE,
                            targetAndCline.commandLine(), false));
                } catch (Throwable ex) {
                    throw new RenterioException(
                            "Could not process IngestPropertyMappersDescriptor: " + descriptor.getId(), ex);
                }
            }
        }
    }

    /**
     * All items of the descriptor become one SimpleIngestTransformations stored under the
     * descriptor id; a second descriptor with the same id replaces the first.
     */
    protected void processTransformationsDescriptor(IngestDescriptor descriptor) {
        transformations.put(descriptor.getId(),
                new SimpleIngestTransformations(descriptor.getId(), descriptor.getItemDescriptors(), false));
    }

    protected void processMappingDescriptor(IngestDescriptor d, List<IngestDescriptor> dependents) {

        if (dependents.contains(d)) {
            throw new IllegalArgumentException(
                    "Detected cycle in IngestMapping: " + dependents.stream().map(IngestDescriptor::getId)
                            .collect(Collectors.joining("->")) + "->" + d.getId());
        }

        log.debug("processing mapping descriptor: {}", d::getId);

        // add to dependents to catch circular dependency
        dependents.add(d);

        // find the referenced mappings and process those not yet processed
        Set<IngestDescriptor> dependencies = d.getItemDescriptors()
                                              .stream()
                                              .flatMap(id -> id.getCommandLines().stream())
                                              .map(s -> s.split(" "))
                                              .flatMap(Arrays::stream)
                                              .filter(s -> s.startsWith("@") || s.startsWith("!@"))
                                              .map(s -> s.replaceAll("^(!@|@)", ""))
                                              .map(s -> Optional.ofNullable((IngestDescriptor) getDescriptor("ingestMappings", s))
                                                                .orElseThrow(() -> new IllegalArgumentException(
                                                                        "IngestMapping: " + d.getId() + " refers to unknown mapping: " + s)))
                                              .collect(Collectors.toSet());
        if (!dependencies.isEmpty()) {
            if (log.isDebugEnabled()) {
                String dependenciesString = dependencies.stream()
                                                        .map(IngestDescriptor::getId)
                                                        .collect(Collectors.joining("->"));
                log.debug("IngestMapping: {} directly depends on: {}", d.getId(), dependenciesString);
            }
            // Dependencies that are already registered are skipped, so a mapping shared by several
            // others is built once.
            dependencies.forEach(md -> {
                if (!mappings.containsKey(md.getId())) {
                    processMappingDescriptor(md, new ArrayList<>(dependents));
                }
            });
        }

        // finally process current item. We know its dependencies have already been processed
        mappings.put(d.getId(), new SimpleIngestMappings(d));
        log.debug("IngestMapping: '{}' was processed successfully.", d::getId);
        // Empties the path so that the list passed from start is empty again for the next
        // top-level descriptor.
        dependents.clear();
    }

    @Override
    public Set<String> getMapping(String mappingId) {
        return mappings.get(mappingId).getProperties();
    }

    @Override
    public Set<String> getMappingForDoctypeOrDefault(String doctype) {
        // An unknown doctype falls back to the mapping registered as 'default'.
        return mappings.getOrDefault(doctype, mappings.get("default")).getProperties();
    }

    @Override
    public IngestTransformations getTransformationsForDoctypeOrDefault(String doctype) {
        return transformations.getOrDefault(doctype, transformations.get("default"));
    }

    @Override
    public Consumer<IngestPropertyMappingContext> getPropertyMapper(String property) {
        try {
            // Returns null when no mapper was registered for the property.
            return propertyMappers.get(property);
        } catch (Throwable e) {
            throw new RenterioException("Could not process IngestPropertyMapperDescriptor for property: '" + property + "'", e);
        }
    }
}
