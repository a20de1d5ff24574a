/*
 * Stand-in of the Renterio platform: the registry of schemas, facets and document types, the built-in core ones
 * plus the schemas and facets contributed to its "schema" and "facet" extension points.
 */
package org.renterio.ecm.core.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    protected final Map<String, Schema> schemas = new LinkedHashMap<>();

    protected final Map<String, List<String>> facets = new LinkedHashMap<>();

    protected final Map<String, DocumentType> documentTypes = new LinkedHashMap<>();

    public SchemaManager() {
        schemas.put("dublincore", schema("dublincore", "dc", "title", "string", "description", "string", "subjects",
                "string[]", "created", "date", "modified", "date", "creator", "string"));
        schemas.put("file", schema("file", "file", "content", "blob"));
        schemas.put("files", schema("files", "files", "files", "files"));
        documentTypes.put("Root", new DocumentType("Root", true, List.of()));
        documentTypes.put("Folder", new DocumentType("Folder", true, List.of("dublincore")));
        documentTypes.put("File", new DocumentType("File", false, List.of("dublincore", "file", "files")));
    }

    /** A schema from its name, prefix, then field names and types (string, string[], boolean, date, blob, files). */
    protected static Schema schema(String name, String prefix, String... fieldNamesAndTypes) {
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < fieldNamesAndTypes.length; i += 2) {
            fields.add(new Field(new QName(prefix, fieldNamesAndTypes[i]), fieldNamesAndTypes[i + 1]));
        }
        return new Schema(name, prefix, fields);
    }

    @Override
    public void start(ComponentContext context) {
        super.start(context);
        for (SchemaDescriptor desc : this.<SchemaDescriptor> getDescriptors("schema")) {
            List<Field> fields = new ArrayList<>();
            for (FieldDescriptor fd : desc.fields) {
                fields.add(new Field(new QName(desc.prefix, fd.name), fd.type));
            }
            schemas.put(desc.name, new Schema(desc.name, desc.prefix, fields));
        }
        for (FacetDescriptor desc : this.<FacetDescriptor> getDescriptors("facet")) {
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
        return schemas.get(name);
    }

    /** The document type of that name, or null. */
    public DocumentType getDocumentType(String name) {
        return documentTypes.get(name);
    }

    /** The names of the schemas of a facet, or null for an unknown facet. */
    public List<String> getFacetSchemas(String facet) {
        return facets.get(facet);
    }
}
