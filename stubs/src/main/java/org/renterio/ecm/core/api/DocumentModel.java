/*
 * Stand-in of the Renterio platform: a document as handed out by the session, holding its own copy of the
 * document's properties, facets and ACP.
 */
package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renterio.common.utils.Path;
import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.schema.SchemaManager;
import org.renterio.ecm.core.schema.types.Field;
import org.renterio.ecm.core.schema.types.Schema;
import org.renterio.runtime.api.Framework;

public class DocumentModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;

    protected final String type;

    protected final Path path;

    protected final String name;

    /** The set properties by xpath ("prefix:field"), in their stored form. */
    protected Map<String, Serializable> properties = new LinkedHashMap<>();

    protected Set<String> facets = new LinkedHashSet<>();

    protected ACP acp = new ACP();

    protected Map<String, Serializable> contextData = new HashMap<>();

    protected boolean dirty;

    protected transient CoreSession session;

    DocumentModel(CoreSession session, String id, String type, Path path) {
        this.session = session;
        this.id = id;
        this.type = type;
        this.path = path;
        this.name = path.segmentCount() == 0 ? "" : path.lastSegment();
    }

    static SchemaManager schemaManager() {
        SchemaManager schemaManager = Framework.getService(SchemaManager.class);
        if (schemaManager == null) {
            throw new RenterioException("The SchemaManager service is not available");
        }
        return schemaManager;
    }

    /** A copy of this model sharing nothing mutable with it, not dirty and without context data. */
    DocumentModel copy() {
        DocumentModel copy = new DocumentModel(session, id, type, path);
        copy.copyStateFrom(this);
        return copy;
    }

    /** Replaces the properties, facets and ACP of this model with copies of those of another. */
    void copyStateFrom(DocumentModel other) {
        properties = new LinkedHashMap<>();
        other.properties.forEach((k, v) -> properties.put(k, copyValue(v)));
        facets = new LinkedHashSet<>(other.facets);
        acp = copyACP(other.acp);
    }

    /** Whether the document's type or one of its facets has that schema. */
    boolean hasSchema(String schema) {
        return getSchemaNames().contains(schema);
    }

    protected Set<String> getSchemaNames() {
        SchemaManager schemaManager = schemaManager();
        Set<String> names = new LinkedHashSet<>();
        SchemaManager.DocumentType docType = schemaManager.getDocumentType(type);
        if (docType != null) {
            names.addAll(docType.schemas());
        }
        for (String facet : facets) {
            List<String> facetSchemas = schemaManager.getFacetSchemas(facet);
            if (facetSchemas != null) {
                names.addAll(facetSchemas);
            }
        }
        return names;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }

    public DocumentRef getRef() {
        return id == null ? null : new IdRef(id);
    }

    public DocumentRef getParentRef() {
        return path.segmentCount() == 0 ? null : new PathRef(path.removeLastSegments(1).toString());
    }

    public boolean isFolder() {
        SchemaManager.DocumentType docType = schemaManager().getDocumentType(type);
        return docType != null && docType.folderish();
    }

    public boolean hasFacet(String facet) {
        return facets.contains(facet);
    }

    public boolean addFacet(String facet) {
        if (schemaManager().getFacetSchemas(facet) == null) {
            throw new RenterioException("Unknown facet: " + facet);
        }
        boolean added = facets.add(facet);
        dirty |= added;
        return added;
    }

    public Serializable getPropertyValue(String xpath) {
        getField(xpath);
        return copyValue(properties.get(xpath));
    }

    public void setPropertyValue(String xpath, Serializable value) {
        Serializable converted = convert(getField(xpath), xpath, value);
        if (converted == null) {
            properties.remove(xpath);
        } else {
            properties.put(xpath, converted);
        }
        dirty = true;
    }

    public ACP getACP() {
        return copyACP(acp);
    }

    /**
     * Replaces the ACP (the stand-in only overwrites).
     */
    public void setACP(ACP acp, boolean overwrite) {
        this.acp = copyACP(acp);
        dirty = true;
    }

    public void putContextData(String key, Serializable value) {
        contextData.put(key, value);
    }

    public boolean isDirty() {
        return dirty;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    /** The field an xpath "prefix:field" designates among the document's schemas, else a PropertyException. */
    protected Field getField(String xpath) {
        int colon = xpath == null ? -1 : xpath.indexOf(':');
        if (colon > 0) {
            String prefix = xpath.substring(0, colon);
            String localName = xpath.substring(colon + 1);
            SchemaManager schemaManager = schemaManager();
            for (String schemaName : getSchemaNames()) {
                Schema schema = schemaManager.getSchema(schemaName);
                if (schema == null) {
                    continue;
                }
                String schemaPrefix = schema.getPrefix().isEmpty() ? schema.getName() : schema.getPrefix();
                if (!schemaPrefix.equals(prefix)) {
                    continue;
                }
                for (Field field : schema.getFields()) {
                    if (field.getName().getLocalName().equals(localName)) {
                        return field;
                    }
                }
            }
        }
        throw new PropertyException("No property " + xpath + " on " + this);
    }

    /** The value in its stored form (a copy of what was given), or a PropertyException when it does not fit. */
    protected static Serializable convert(Field field, String xpath, Serializable value) {
        if (value == null) {
            return null;
        }
        switch (field.getType()) {
            case "string":
                if (value instanceof String) {
                    return value;
                }
                break;
            case "string[]":
                if (value instanceof String[] array) {
                    return array.clone();
                }
                if (value instanceof Collection<?> list) {
                    String[] array = new String[list.size()];
                    int i = 0;
                    for (Object item : list) {
                        if (item != null && !(item instanceof String)) {
                            throw new PropertyException("Not a string in the value of " + xpath + ": " + item);
                        }
                        array[i++] = (String) item;
                    }
                    return array;
                }
                break;
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                break;
            case "date":
                if (value instanceof Calendar calendar) {
                    return (Serializable) calendar.clone();
                }
                break;
            case "blob":
                if (value instanceof Blob) {
                    return value;
                }
                break;
            case "files":
                if (value instanceof List<?> list) {
                    ArrayList<HashMap<String, Serializable>> files = new ArrayList<>();
                    for (Object item : list) {
                        if (!(item instanceof Map<?, ?> map)) {
                            throw new PropertyException("Not a map in the value of " + xpath + ": " + item);
                        }
                        HashMap<String, Serializable> entry = new HashMap<>();
                        for (Map.Entry<?, ?> e : map.entrySet()) {
                            if (!"file".equals(e.getKey()) || e.getValue() != null && !(e.getValue() instanceof Blob)) {
                                throw new PropertyException("Not a {file: Blob} map in the value of " + xpath
                                        + ": " + map);
                            }
                            entry.put("file", (Serializable) e.getValue());
                        }
                        files.add(entry);
                    }
                    return files;
                }
                break;
            default:
                break;
        }
        throw new PropertyException("Value of " + value.getClass().getSimpleName() + " not accepted by " + xpath
                + " of type " + field.getType());
    }

    /** A copy of a stored value, so that changing it does not change the model. */
    protected static Serializable copyValue(Serializable value) {
        if (value instanceof String[] array) {
            return array.clone();
        }
        if (value instanceof Calendar calendar) {
            return (Serializable) calendar.clone();
        }
        if (value instanceof List<?> list) {
            ArrayList<HashMap<String, Serializable>> copy = new ArrayList<>();
            for (Object item : list) {
                @SuppressWarnings("unchecked")
                Map<String, Serializable> map = (Map<String, Serializable>) item;
                copy.add(new HashMap<>(map));
            }
            return copy;
        }
        return value;
    }

    protected static ACL copyACL(ACL acl) {
        ACL copy = new ACL(acl.getName());
        copy.addAll(acl);
        return copy;
    }

    protected static ACP copyACP(ACP acp) {
        ACP copy = new ACP();
        for (ACL acl : acp.getACLs()) {
            copy.getACLs().add(copyACL(acl));
        }
        return copy;
    }

    @Override
    public String toString() {
        return "DocumentModel(" + type + ", " + path + ", " + id + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof DocumentModel other && id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
