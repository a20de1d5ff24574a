/*
 * Stand-in of the Renterio platform: a session on one in-memory repository of documents, rooted at "/".
 */
package org.renterio.ecm.core.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renterio.common.utils.Path;

public class CoreSession {

    protected static final Pattern QUERY_ALL = Pattern.compile("(?i)SELECT\\s+\\*\\s+FROM\\s+Document\\s*");

    protected static final Pattern QUERY_STARTSWITH = Pattern.compile(
            "(?i)SELECT\\s+\\*\\s+FROM\\s+Document\\s+WHERE\\s+ecm:path\\s+STARTSWITH\\s+'([^']*)'\\s*");

    protected static final Comparator<Path> PATH_ORDER = (a, b) -> {
        String[] x = a.segments();
        String[] y = b.segments();
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    };

    /** The stored state of the documents by id. */
    protected final Map<String, DocumentModel> documents = new HashMap<>();

    /** The ids of the documents by path. */
    protected final Map<Path, String> ids = new HashMap<>();

    protected final String rootId;

    public CoreSession() {
        rootId = UUID.randomUUID().toString();
        DocumentModel root = new DocumentModel(this, rootId, "Root", new Path("/"));
        documents.put(rootId, root);
        ids.put(root.getPath(), rootId);
    }

    public DocumentModel createDocumentModel(String parentPath, String name, String type) {
        if (DocumentModel.schemaManager().getDocumentType(type) == null) {
            throw new RenterioException("Unknown document type: " + type);
        }
        if (parentPath == null || name == null || name.isEmpty() || name.contains("/")) {
            throw new RenterioException("Invalid parent path or name: " + parentPath + ", " + name);
        }
        return new DocumentModel(this, null, type, new Path(parentPath).append(name));
    }

    public synchronized DocumentModel createDocument(DocumentModel model) {
        Path path = model.getPath();
        if (path.segmentCount() == 0) {
            throw new RenterioException("Cannot create a document at the root path");
        }
        if (!ids.containsKey(path.removeLastSegments(1))) {
            throw new RenterioException("No parent document for " + path);
        }
        if (ids.containsKey(path)) {
            throw new RenterioException("A document already exists at " + path);
        }
        DocumentModel stored = new DocumentModel(this, UUID.randomUUID().toString(), model.getType(), path);
        stored.copyStateFrom(model);
        if (stored.hasSchema("dublincore")) {
            Calendar now = new GregorianCalendar();
            stored.properties.putIfAbsent("dc:created", now);
            stored.properties.putIfAbsent("dc:modified", (Calendar) now.clone());
            stored.properties.putIfAbsent("dc:creator", "system");
        }
        documents.put(stored.getId(), stored);
        ids.put(path, stored.getId());
        return stored.copy();
    }

    public synchronized DocumentModel getDocument(DocumentRef ref) {
        return find(ref).copy();
    }

    public synchronized DocumentModel getRootDocument() {
        return documents.get(rootId).copy();
    }

    /** The documents from the root's child down to the referenced document itself, the root left out. */
    public synchronized List<DocumentModel> getParentDocuments(DocumentRef ref) {
        Path path = find(ref).getPath();
        List<DocumentModel> docs = new ArrayList<>();
        for (int i = 1; i <= path.segmentCount(); i++) {
            docs.add(documents.get(ids.get(path.uptoSegment(i))).copy());
        }
        return docs;
    }

    /** Writes the model's properties, facets and ACP to the stored document. */
    public synchronized DocumentModel saveDocument(DocumentModel doc) {
        DocumentModel stored = doc.getId() == null ? null : documents.get(doc.getId());
        if (stored == null) {
            throw new RenterioException("Cannot save a document that is not stored: " + doc);
        }
        stored.copyStateFrom(doc);
        if (stored.hasSchema("dublincore")) {
            Calendar now = new GregorianCalendar();
            stored.properties.put("dc:modified", now);
            doc.properties.put("dc:modified", (Calendar) now.clone());
        }
        doc.dirty = false;
        return stored.copy();
    }

    /**
     * Supports "SELECT * FROM Document", all documents but the root, and
     * "SELECT * FROM Document WHERE ecm:path STARTSWITH '/a/b'", the documents strictly below that path.
     */
    public synchronized DocumentModelList query(String nxql) {
        if (nxql == null) {
            throw new RenterioException("Unsupported query: null");
        }
        Matcher matcher = QUERY_STARTSWITH.matcher(nxql);
        Path base;
        if (QUERY_ALL.matcher(nxql).matches()) {
            base = new Path("/");
        } else if (matcher.matches()) {
            base = new Path(matcher.group(1));
        } else {
            throw new RenterioException("Unsupported query: " + nxql);
        }
        List<Path> paths = new ArrayList<>();
        for (Path path : ids.keySet()) {
            if (path.segmentCount() > base.segmentCount()
                    && path.matchingFirstSegments(base) == base.segmentCount()) {
                paths.add(path);
            }
        }
        paths.sort(PATH_ORDER);
        DocumentModelList docs = new DocumentModelList();
        for (Path path : paths) {
            docs.add(documents.get(ids.get(path)).copy());
        }
        return docs;
    }

    protected DocumentModel find(DocumentRef ref) {
        String id = ref instanceof PathRef pathRef ? ids.get(new Path(pathRef.path())) : ((IdRef) ref).id();
        DocumentModel doc = id == null ? null : documents.get(id);
        if (doc == null) {
            throw new RenterioException("No such document: " + ref);
        }
        return doc;
    }
}
