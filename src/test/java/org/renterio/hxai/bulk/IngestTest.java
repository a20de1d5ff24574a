/*
 * Runs the ingest bulk command over small document trees and checks what SERVER received.
 * Ancestors and folders are sent once per command, and content carries its ancestor ids, uploaded
 * blobs and local ACL. The Hxai facet is added after ingestion. Other cases cover the
 * onlyAncestorsAndFolders and onlyContent modes, dry run, parameter checks, and the size threshold
 * above which a blob already held is not uploaded again. One test drives
 * IngestAncestorsAndFoldersComputation directly with a hand-built ComputationContext to capture
 * the status deltas it emits.
 */
package org.renterio.hxai.bulk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renterio.hxai.HxAiTestPlatform.SERVER;
import static org.renterio.hxai.HxAiTestPlatform.create;
import static org.renterio.hxai.HxAiTestPlatform.file;
import static org.renterio.hxai.HxAiTestPlatform.ingest;
import static org.renterio.hxai.HxAiTestPlatform.ingested;
import static org.renterio.hxai.HxAiTestPlatform.reload;
import static org.renterio.hxai.HxAiTestPlatform.session;
import static org.renterio.hxai.HxAiTestPlatform.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.hxai.HxAiTestPlatform;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.api.security.SecurityConstants;
import org.renterio.ecm.core.bulk.BulkCodecs;
import org.renterio.ecm.core.bulk.message.BulkBucket;
import org.renterio.ecm.core.bulk.message.BulkCommand;
import org.renterio.ecm.core.bulk.message.BulkStatus;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.hxai.bulk.computations.IngestAncestorsAndFoldersComputation;
import org.renterio.lib.stream.computation.ComputationContext;
import org.renterio.lib.stream.computation.Record;
import org.renterio.runtime.api.Framework;

class IngestTest {

    @BeforeAll
    static void startPlatform() {
        HxAiTestPlatform.start();
    }

    @Test
    void ingestsAncestorsAndFoldersOnceThenContent() {
        DocumentModel top = create("/", "ingest", "Folder", Map.of());
        // A non-ASCII title checks that text survives encoding all the way to folder:name.
        DocumentModel a = create("/ingest", "a", "Folder", Map.of("dc:title", "Ω 文書"));
        DocumentModel f1 = file("/ingest/a", "f1", "first");
        file("/ingest/a", "f2", "second");
        create("/ingest", "b", "Folder", Map.of());
        Framework.getService(UserManager.class).createGroup("ingest-readers");
        DocumentModel f3 = session().createDocumentModel("/ingest/b", "f3", "File");
        ACP acp = new ACP();
        // Three local entries: READ granted to a group, READ denied to a user, and WRITE granted.
        // Only the first should appear under read, typed GROUP, and the denied user should appear
        // under deny, typed USER.
        acp.addACE(ACL.LOCAL_ACL, new ACE("ingest-readers", SecurityConstants.READ, true));
        acp.addACE(ACL.LOCAL_ACL, new ACE("mallory", SecurityConstants.READ, false));
        acp.addACE(ACL.LOCAL_ACL, new ACE("writers", SecurityConstants.WRITE, true));
        f3.setACP(acp, true);
        f3 = session().createDocument(f3);

        // three buckets of batches of one document: the ancestors are cached for the whole command
        BulkStatus status = status(new BulkCommand.Builder("ingest",
                "SELECT * FROM Document WHERE ecm:path STARTSWITH '/ingest'", "system").bucket(2).batch(1).build());

        assertEquals(BulkStatus.State.COMPLETED, status.getState());
        // The five are a, b, f1, f2 and f3. STARTSWITH does not match /ingest itself, which is
        // counted, with the root, as one of the two ancestors reported once across the three
        // buckets.
        assertEquals(5, status.getProcessed());
        assertEquals(0, status.getErrorCount());
        assertEquals(2L, ((Number) status.getResult().get("ancestors")).longValue());
        assertNotNull(ingested(session().getRootDocument()));
        assertNotNull(ingested(top));
        assertEquals("Ω 文書", ingested(a).at("/folder:name/value").asText());
        JsonNode f1Props = ingested(f1);
        // allAncestorIds runs from the root down to the direct parent: root, /ingest, then a.
        assertEquals(List.of(session().getRootDocument().getId(), top.getId(), a.getId()),
                List.of(f1Props.at("/ingestAncestor:Ids/value/allAncestorIds/0").asText(),
                        f1Props.at("/ingestAncestor:Ids/value/allAncestorIds/1").asText(),
                        f1Props.at("/ingestAncestor:Ids/value/allAncestorIds/2").asText()));
        String blobId = f1Props.at("/file:content/file/id").asText();
        assertEquals("first", new String(SERVER.uploads().get(blobId)));
        JsonNode acl = ingested(f3).at("/ingestAcl:local/value");
        assertEquals("GROUP", acl.at("/read/0/type").asText());
        assertEquals("ingest-readers", acl.at("/read/0/id").asText());
        assertEquals("USER", acl.at("/deny/0/type").asText());
        assertEquals("mallory", acl.at("/deny/0/id").asText());
        // The WRITE grant adds nothing to read, so read holds only the group entry.
        assertEquals(1, acl.get("read").size());
        // A successful ingestion adds the Hxai facet to the document.
        assertTrue(reload(f1).hasFacet("Hxai"));
    }

    @Test
    void ingestsOnlyAncestorsAndFoldersOrOnlyContent() {
        DocumentModel top = create("/", "folders-only", "Folder", Map.of());
        DocumentModel folder = create("/folders-only", "c", "Folder", Map.of());
        DocumentModel content = file("/folders-only/c", "g1", "g1");
        BulkStatus status = ingest("/folders-only", Map.of("onlyAncestorsAndFolders", true));
        // The two ancestors are the root and /folders-only; the file g1 is skipped in this mode.
        assertEquals(2L, ((Number) status.getResult().get("ancestors")).longValue());
        assertNotNull(ingested(top));
        assertNotNull(ingested(folder));
        assertNull(ingested(content));

        DocumentModel otherTop = create("/", "content-only", "Folder", Map.of());
        DocumentModel otherFolder = create("/content-only", "d", "Folder", Map.of());
        DocumentModel otherContent = file("/content-only/d", "g2", "g2");
        // onlyContent processes the two selected documents, folder d and file g2, and skips the
        // ancestor /content-only.
        status = ingest("/content-only", Map.of("onlyContent", true));
        assertEquals(2, status.getProcessed());
        assertNull(ingested(otherTop));
        assertNotNull(ingested(otherFolder));
        assertNotNull(ingested(otherContent));
    }

    @Test
    void skipsUnknownCommandsAndDropsTheAncestorsCacheOnceTheTotalIsKnown() {
        create("/", "late", "Folder", Map.of());
        DocumentModel one = file("/late", "l1", "l1");
        DocumentModel two = file("/late", "l2", "l2");
        List<BulkStatus> deltas = new ArrayList<>();
        // Output o1 goes to the stream "status" and o2 to "content". The callback keeps only
        // status records, decoded into BulkStatus deltas.
        ComputationContext context = new ComputationContext(Map.of("o1", "status", "o2", "content"),
                (stream, record) -> {
                    if (stream.equals("status")) {
                        deltas.add(BulkCodecs.getStatusCodec().decode(record.getData()));
                    }
                });
        IngestAncestorsAndFoldersComputation computation = new IngestAncestorsAndFoldersComputation();
        // Each call feeds the computation one bucket holding a single document id, keyed by the
        // command id.
        BiConsumer<String, DocumentModel> process = (commandId, doc) -> computation.processRecord(context, "i1",
                Record.of(commandId, BulkCodecs.getBucketCodec().encode(new BulkBucket(commandId, List.of(doc.getId())))));

        process.accept("unknown-command", one);
        // A command id with no known status makes the computation emit nothing.
        assertEquals(List.of(), deltas);

        // the total is not known yet when the first bucket comes, then the second bucket reaches it
        BulkStatus status = ingest("/late", Map.of());
        status.setTotal(0);
        process.accept(status.getId(), one);
        status.setTotal(2);
        process.accept(status.getId(), two);
        // the cache of the command was dropped: its ancestors are ingested again
        process.accept(status.getId(), one);
        assertEquals(2L, ((Number) deltas.get(0).getResult().get("ancestors")).longValue());
        // The first and third deltas both report two ancestors (the root and /late), so the third
        // call ingested them again instead of reusing a cache.
        assertEquals(2L, ((Number) deltas.get(2).getResult().get("ancestors")).longValue());
    }

    @Test
    void dryRunSendsUploadsAndSavesNothing() {
        DocumentModel top = create("/", "dry", "Folder", Map.of());
        DocumentModel doc = file("/dry", "h1", "dry content");
        // Uploads are counted first, since SERVER keeps those from earlier tests.
        int uploads = SERVER.uploads().size();
        // Dry run must send no document, upload no blob and add no facet, even when an inline
        // mapping is given.
        BulkStatus status = ingest("/dry", Map.of("dryRun", true, "inlineMappings", "dc:description"));
        assertEquals(BulkStatus.State.COMPLETED, status.getState());
        assertEquals(0, status.getErrorCount());
        assertNull(ingested(top));
        assertNull(ingested(doc));
        assertEquals(uploads, SERVER.uploads().size());
        assertFalse(reload(doc).hasFacet("Hxai"));
    }

    @Test
    void refusesUnknownOrWronglyTypedParameters() {
        // Each call must fail: dryRun must be a boolean, inlineMappings must be a string or a
        // list, and onlyFolders is not a known parameter.
        assertThrows(IllegalArgumentException.class, () -> ingest("/", Map.of("dryRun", "yes")));
        assertThrows(IllegalArgumentException.class, () -> ingest("/", Map.of("inlineMappings", 3)));
        assertThrows(IllegalArgumentException.class, () -> ingest("/", Map.of("onlyFolders", true)));
    }

    @Test
    void doesNotUploadAgainALargeBlobAlreadyHeld() {
        // A threshold of 10 bytes makes the 100-byte blob large and the 4-byte "tiny" blob light;
        // the finally block removes the property so other tests keep the default.
        Framework.getProperties().setProperty("hxai.ingest.binary.check.threshold.byte.size", "10");
        try {
            create("/", "large", "Folder", Map.of());
            DocumentModel large = create("/large", "big", "File",
                    Map.of("file:content", Blobs.createBlob("x".repeat(100), "text/plain", "big.txt")));
            file("/large", "light", "tiny");
            int uploads = SERVER.uploads().size();
            ingest("/large", Map.of());
            String id = ingested(large).at("/file:content/file/id").asText();
            // On the first run neither blob is held yet, so both are uploaded.
            assertEquals(uploads + 2, SERVER.uploads().size());

            // the large blob is held: only the light one is uploaded again
            ingest("/large", Map.of());
            // On the second run only the light blob is uploaded again (+1), and the large one
            // keeps the id from the first run.
            assertEquals(uploads + 3, SERVER.uploads().size());
            assertEquals(id, ingested(large).at("/file:content/file/id").asText());
        } finally {
            Framework.getProperties().remove("hxai.ingest.binary.check.threshold.byte.size");
        }
    }
}
