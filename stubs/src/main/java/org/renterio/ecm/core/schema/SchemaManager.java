/*
 * Stand-in of the Renterio platform: the registry of schemas, facets and document types, the built-in core ones
 * plus the schemas and facets contributed to its "schema" and "facet" extension points.
 */
package org.renterio.ecm.core.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.schema.types.Field;
import org.renterio.ecm.core.schema.types.QName;
import org.renterio.ecm.core.schema.types.Schema;
import org.renterio.runtime.model.ComponentContext;
import org.renterio.runtime.model.DefaultComponent;

public class SchemaManager extends DefaultComponent {

    /** A document type: whether it is folderish and the names of its schemas. */
    public record DocumentType(String name, boolean folderish, List<String> schemas) {
    }

    protected static final Set<String> FIELD_TYPES = Set.of("string", "string[]", "boolean", "date", "blob", "files");

    protected final Map<String, Schema> schemas = new LinkedHashMap<>();

    protected final Map<String, List<String>> facets = new LinkedHashMap<>();

    protected final Map<String, DocumentType> documentTypes = new LinkedHashMap<>();

    public SchemaManager() {
        registerBuiltins();
    }

    protected void registerBuiltins() {
        schemas.put("dublincore", schema("dublincore", "dc", "title", "string", "description", "string", "subjects",
                "string[]", "created", "date", "modified", "date", "creator", "string"));
        schemas.put("file", schema("file", "file", "content", "blob"));
        schemas.put("files", schema("files", "files", "files", "files"));
        documentTypes.put("Root", new DocumentType("Root", true, List.of()));
        documentTypes.put("Folder", new DocumentType("Folder", true, List.of("dublincore")));
        documentTypes.put("File", new DocumentType("File", false, List.of("dublincore", "file", "files")));
    }

    /** A schema from its name, prefix, then field names and types alternately. */
    protected static Schema schema(String name, String prefix, String... fieldNamesAndTypes) {
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < fieldNamesAndTypes.length; i += 2) {
            fields.add(field(name, prefix, fieldNamesAndTypes[i], fieldNamesAndTypes[i + 1]));
        }
        return new Schema(name, prefix, fields);
    }

    protected static Field field(String schema, String prefix, String name, String type) {
        if (name == null || name.isEmpty()) {
            throw new RenterioException("A field of schema " + schema + " has no name");
        }
        if (!FIELD_TYPES.contains(type)) {
            throw new RenterioException("Unknown type " + type + " of field " + name + " in schema " + schema);
        }
        return new Field(new QName(prefix, name), type);
    }

    @Override
    public void start(ComponentContext context) {
        super.start(context);
        schemas.clear();
        facets.clear();
        documentTypes.clear();
        registerBuiltins();
        for (SchemaDescriptor desc : this.<SchemaDescriptor> getDescriptors("schema")) {
            if (desc.name == null || desc.name.isEmpty()) {
                throw new RenterioException("A contributed schema has no name");
            }
            List<Field> fields = new ArrayList<>();
            for (FieldDescriptor fd : desc.fields) {
                fields.add(field(desc.name, desc.prefix, fd.name, fd.type));
            }
            schemas.put(desc.name, new Schema(desc.name, desc.prefix, fields));
        }
        for (FacetDescriptor desc : this.<FacetDescriptor> getDescriptors("facet")) {
            if (desc.name == null || desc.name.isEmpty()) {
                throw new RenterioException("A contributed facet has no name");
            }
            List<String> names = new ArrayList<>();
            for (SchemaRefDescriptor ref : desc.schemas) {
                if (!schemas.containsKey(ref.name)) {
                    throw new RenterioException("Unknown schema " + ref.name + " in facet " + desc.name);
                }
                names.add(ref.name);
            }
            facets.put(desc.name, List.copyOf(names));
        }
    }

    /** The schema of that name, or null. */
    public Schema getSchema(String name) {
        return name == null ? null : schemas.get(name);
    }

    /** The document type of that name, or null. */
    public DocumentType getDocumentType(String name) {
        return name == null ? null : documentTypes.get(name);
    }

    /** The names of the schemas of a facet, or null for an unknown facet. */
    public List<String> getFacetSchemas(String facet) {
        return facet == null ? null : facets.get(facet);
    }
}
