/*
 * Turns a mapping definition into a set of property names by processing its tokens in order. Each
 * token adds a set, or removes one when it has a '!' prefix. A token expands to the prefixed
 * fields of a schema, to the properties of another registered mapping obtained through
 * IngestMappingService, or otherwise to itself as a property. All three constructors pass their
 * input through IngestParamParser before the tokens are processed.
 */
package org.renterio.hxai.services;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.hxai.utils.IngestParamParser;
import org.renterio.runtime.api.Framework;

/**
 * Implementation of mappings coming from {@link IngestDescriptor}.
 * Mappings in descriptor can refer to other mappings as long as there is no cycle.
 * Mappings can be:
 * <ul>
 *     <li> a reference to another mapping. It's detected by the '@' prefix </li>
 *     <li> a schema reference. It's detected by checking if the mapping is a schema identifier </li>
 *     <li> a property. It's anything else. </li>
 * </ul>
 */
public class SimpleIngestMappings implements IngestMappings {
    private static final Logger log = LogManager.getLogger(SimpleIngestMappings.class);

    protected enum MappingType {
        SCHEMA,
        PROPERTY,
        MAPPING
    }

    public static final String MAPPING_NESTED_PREFIX = "@";
    public static final String MAPPING_NEGATE_NESTED_PREFIX = "!@";
    public static final String MAPPING_REMOVE_PREFIX = "!";

    /**
     * Built up in token order, so a removal only affects entries that earlier tokens added.
     */
    protected final Set<String> properties = new HashSet<>();

    public SimpleIngestMappings(IngestDescriptor descriptor) {
        this(IngestParamParser.parseDescriptor(descriptor));
    }

    public SimpleIngestMappings(String mapping) {
        this(IngestParamParser.parseStringOrListParam(mapping));
    }

    /**
     * Each parsed entry is split again into arguments, and the order of the tokens matters. If
     * schema x has field 'x:a', the tokens 'x' then '!x:a' end without 'x:a', while '!x:a' then
     * 'x' keep it.
     */
    public SimpleIngestMappings(List<String> mappings) {
        for (String mapping : IngestParamParser.parseStringOrListParam(mappings)) {
            for (String m : IngestParamParser.parseArguments(mapping)) {
                processMapping(m);
            }
        }
    }

    /**
     * Returns a copy of {@link #properties}.
     */
    @Override
    public Set<String> getProperties() {
        return Set.copyOf(properties);
    }

    protected void processMapping(String mapping) {
        // Only one leading '!' is stripped, so '!@other' becomes '@other' and removes the
        // properties of mapping 'other'; this is how the '!@' form is handled.
        final String effectiveMapping = mapping.startsWith(MAPPING_REMOVE_PREFIX) ? mapping.substring(1) : mapping;
        Set<String> mappingSet = expandMapping(effectiveMapping);

        // The effective mapping is shorter only when a '!' was stripped.
        if (effectiveMapping.length() < mapping.length()) {
            log.trace("Removing mapping: '{}'", effectiveMapping);
            properties.removeAll(mappingSet);
        } else {
            log.trace("Adding mapping: '{}'", effectiveMapping);
            properties.addAll(mappingSet);
        }
    }

    /**
     * The schema lookup is tried before the '@' check. A token that is neither a schema name nor
     * starts with '@' counts as a plain property.
     */
    protected static MappingType getMappingType(String mapping) {
        if (Framework.getService(SchemaManager.class).getSchema(mapping) != null) {
            log.trace("The '{}' mapping was identified as a schema.", mapping);
            return MappingType.SCHEMA;
        }

        if (mapping.startsWith(MAPPING_NESTED_PREFIX)) {
            log.trace("The '{}' mapping was identified as reference to another mapping.", mapping);
            return MappingType.MAPPING;
        }

        log.trace("The '{}' mapping was identified as a property.", mapping);
        return MappingType.PROPERTY;
    }

    /**
     * Prefixed schema fields keep their prefixed name. An unprefixed field takes the schema name
     * as its prefix, so field 'a' of schema 'x' becomes 'x:a', and a warning is logged. A mapping
     * reference drops the '@' and asks the service, which expects that mapping to be registered
     * already.
     */
    protected static Set<String> expandMapping(final String mapping) {

        return switch (getMappingType(mapping)) {
            case SCHEMA ->
                    Framework.getService(SchemaManager.class).getSchema(mapping)
                             .getFields()
                             .stream()
                             .map(f -> {
                                 if (StringUtils.isNotBlank(f.getName().getPrefix())) {
                                     return f.getName().getPrefixedName();
                                 }
                                 String prefixed = mapping + ":" + f.getName().getLocalName();
                                 log.warn(
                                         "Non-prefixed property mapping: '{}' in schema '{}' will be replaced by: '{}' to avoid possible duplicates. Please use the prefixed version next time.",
                                         mapping, mapping, prefixed);
                                 return prefixed;
                             }).collect(Collectors.toSet());
            case MAPPING -> Framework.getService(IngestMappingService.class).getMapping(mapping.substring(1));
            case PROPERTY -> Set.of(mapping);
            default -> throw new IllegalArgumentException("Could not expand IngestMapping: '" + mapping + "'.");
        };
    }
}
