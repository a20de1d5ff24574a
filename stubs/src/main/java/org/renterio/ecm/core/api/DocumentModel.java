/*
 * Stand-in of the Renterio platform: a document as handed out by the session, holding its own copy of the
 * document's properties, facets and ACP.
 */
package org.renterio.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

    public Set<String> getFacets() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(facets));
    }

    public Serializable getPropertyValue(String xpath) {
        getField(xpath);
        return copyValue(properties.get(xpath));
    }

    public void setPropertyValue(String xpath, Serializable value) {
        Serializable converted = convert(getField(xpath), xpath, value);
        if (!sameValue(properties.get(xpath), converted)) {
            if (converted == null) {
                properties.remove(xpath);
            } else {
                properties.put(xpath, converted);
            }
            dirty = true;
        }
    }

    public ACP getACP() {
        return copyACP(acp);
    }

    /** Replaces the ACP, or with overwrite false replaces only the ACLs of the given ACP's names. */
    public void setACP(ACP acp, boolean overwrite) {
        ACP next;
        if (overwrite) {
            next = acp == null ? new ACP() : copyACP(acp);
        } else {
            if (acp == null) {
                return;
            }
            next = copyACP(this.acp);
            for (ACL acl : acp.getACLs()) {
                ACL copy = copyACL(acl);
                ACL old = next.getACL(acl.getName());
                if (old == null) {
                    next.getACLs().add(copy);
                } else {
                    next.getACLs().set(next.getACLs().indexOf(old), copy);
                }
            }
        }
        if (!sameACP(this.acp, next)) {
            this.acp = next;
            dirty = true;
        }
    }

    public void putContextData(String key, Serializable value) {
        contextData.put(key, value);
    }

    public Serializable getContextData(String key) {
        return contextData.get(key);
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
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    return value.toString();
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
                if (value instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
                    return Boolean.valueOf(s);
                }
                break;
            case "date":
                if (value instanceof Calendar calendar) {
                    return (Serializable) calendar.clone();
                }
                if (value instanceof Date date) {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(date);
                    return calendar;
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

    /** Whether two stored values are the same, blobs comparing by digest, file name and mime type. */
    protected static boolean sameValue(Object a, Object b) {
        if (a instanceof Blob x && b instanceof Blob y) {
            return x.equals(y) && Objects.equals(x.getMimeType(), y.getMimeType());
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!sameValue(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            if (!x.keySet().equals(y.keySet())) {
                return false;
            }
            for (Object key : x.keySet()) {
                if (!sameValue(x.get(key), y.get(key))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.deepEquals(a, b);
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

    protected static boolean sameACP(ACP a, ACP b) {
        List<ACL> acls = a.getACLs();
        List<ACL> others = b.getACLs();
        if (acls.size() != others.size()) {
            return false;
        }
        for (int i = 0; i < acls.size(); i++) {
            if (!Objects.equals(acls.get(i).getName(), others.get(i).getName()) || !acls.get(i).equals(others.get(i))) {
                return false;
            }
        }
        return true;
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
