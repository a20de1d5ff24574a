package org.renterio.hxai;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Map;

import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.IdRef;
import org.renterio.ecm.core.bulk.BulkService;
import org.renterio.ecm.core.bulk.message.BulkCommand;
import org.renterio.ecm.core.bulk.message.BulkStatus;
import org.renterio.runtime.api.Framework;
import org.renterio.standin.HxAiStandInServer;
import org.renterio.standin.PlatformStart;

/**
 * The platform and the HxAi stand-in server, started once per JVM (the clients cache their URLs and HTTP client), as
 * the start does it.
 */
public final class HxAiTestPlatform {

    /**
     * Started on port 0, so it takes any free port; the platform is pointed at its base URL.
     */
    public static final HxAiStandInServer SERVER;

    static {
        // Runs once per JVM, so every test class shares this server, its stored documents and
        // uploads, and the platform.
        try {
            SERVER = HxAiStandInServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Configured before the framework starts, since the clients cache their URLs once read.
        PlatformStart.configure(SERVER.baseUrl());
        Framework.start();
    }

    private HxAiTestPlatform() {
    }

    /**
     * Starts them once: the initialization of this class does it.
     */
    public static void start() {
    }

    public static CoreSession session() {
        return Framework.getService(CoreSession.class);
    }

    public static DocumentModel create(String parentPath, String name, String type, Map<String, Serializable> props) {
        DocumentModel doc = session().createDocumentModel(parentPath, name, type);
        props.forEach(doc::setPropertyValue);
        return session().createDocument(doc);
    }

    public static DocumentModel file(String parentPath, String name, String content) {
        // The blob is named after the document, e.g. "f1.txt" for the name "f1", with the content
        // as plain text.
        return create(parentPath, name, "File", Map.of("dc:title", name, "file:content",
                Blobs.createBlob(content, "text/plain", name + ".txt")));
    }

    public static DocumentModel reload(DocumentModel doc) {
        return session().getDocument(new IdRef(doc.getId()));
    }

    /**
     * Submits an ingest command over the documents below the path.
     */
    public static BulkStatus ingest(String path, Map<String, Serializable> params) {
        BulkCommand.Builder builder = new BulkCommand.Builder("ingest",
                "SELECT * FROM Document WHERE ecm:path STARTSWITH '" + path + "'", "system");
        params.forEach(builder::param);
        return status(builder.build());
    }

    public static BulkStatus status(BulkCommand command) {
        BulkService bulkService = Framework.getService(BulkService.class);
        return bulkService.getStatus(bulkService.submit(command));
    }

    /**
     * @return the properties of the document held by the Ingestion stand-in, or null
     */
    public static JsonNode ingested(DocumentModel doc) {
        JsonNode idoc = SERVER.documents(PlatformStart.SOURCE_ID).get(doc.getId());
        return idoc == null ? null : idoc.get("properties");
    }
}
