/*
 * The start: a short run that does the platform's part. It starts the HxAi stand-in server and the platform
 * stand-in (which deploys the plug-in from its manifest), creates users, groups and a small tree, ingests the tree and
 * syncs the Nucleus users and groups, prints what the HxAi stand-in then holds, and shuts the platform down.
 */
package org.renterio.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.core.api.Blobs;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.ACP;
import org.renterio.ecm.core.api.security.SecurityConstants;
import org.renterio.ecm.core.bulk.BulkService;
import org.renterio.ecm.core.bulk.message.BulkCommand;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.runtime.api.Framework;

public class PlatformStart {

    public static final String SOURCE_ID = "renterio-local";

    public static final String SYSTEM_ID = "renterio-system";

    public static void main(String[] args) throws Exception {
        HxAiStandInServer server = HxAiStandInServer.start(0);
        configure(server.baseUrl());
        Framework.start();
        try {
            run(server);
        } finally {
            Framework.shutdown();
            server.stop();
        }
    }

    /**
     * Points the plug-in at the HxAi stand-in server.
     */
    public static void configure(String baseUrl) {
        Properties properties = Framework.getProperties();
        properties.setProperty("hxai.ingest.base.url", baseUrl);
        properties.setProperty("hxai.nucleus.auth.base.url", baseUrl);
        properties.setProperty("hxai.nucleus.system.integration.base.url", baseUrl);
        properties.setProperty("hxai.ingest.source.id", SOURCE_ID);
        properties.setProperty("hxai.ingest.client.id", "local-ingest-client");
        properties.setProperty("hxai.ingest.client.secret", "local-ingest-secret");
        properties.setProperty("hxai.nucleus.client.id", "local-nucleus-client");
        properties.setProperty("hxai.nucleus.client.secret", "local-nucleus-secret");
        properties.setProperty("hxai.environment.key", "local");
        properties.setProperty("hxai.nucleus.system.id", SYSTEM_ID);
    }

    protected static void run(HxAiStandInServer server) throws Exception {
        UserManager userManager = Framework.getService(UserManager.class);
        userManager.createGroup("editors");
        userManager.createGroup("readers");
        userManager.createUser("alice", "alice@example.com", "editors", "readers");
        userManager.createUser("bob", "bob@example.com", "readers");
        userManager.createUser("carol", "carol@example.com");

        CoreSession session = Framework.getService(CoreSession.class);
        session.createDocument(session.createDocumentModel("/", "projects", "Folder"));
        session.createDocument(session.createDocumentModel("/projects", "reports", "Folder"));
        DocumentModel report = session.createDocumentModel("/projects/reports", "q1", "File");
        report.setPropertyValue("dc:title", "Q1 report");
        report.setPropertyValue("dc:subjects", new String[] { "finance", "quarterly" });
        report.setPropertyValue("file:content", Blobs.createBlob("Revenue went up.", "text/plain", "q1.txt"));
        session.createDocument(report);
        DocumentModel notes = session.createDocumentModel("/projects", "notes", "File");
        notes.setPropertyValue("dc:title", "Notes");
        notes.setPropertyValue("file:content", Blobs.createBlob("Meeting notes.", "text/plain", "notes.txt"));
        ACP acp = new ACP();
        acp.addACE(ACL.LOCAL_ACL, new ACE("readers", SecurityConstants.READ, true));
        acp.addACE(ACL.LOCAL_ACL, new ACE("bob", SecurityConstants.READ, false));
        notes.setACP(acp, true);
        session.createDocument(notes);

        server.addNucleusUser("nucleus-1", "alice@example.com");
        server.addNucleusUser("nucleus-2", "bob@example.com");
        server.addNucleusUser("nucleus-3", "dave@example.com");

        BulkService bulkService = Framework.getService(BulkService.class);
        String ingest = bulkService.submit(new BulkCommand.Builder("ingest",
                "SELECT * FROM Document WHERE ecm:path STARTSWITH '/projects'", "system").build());
        System.out.println("Ingest status: " + bulkService.getStatus(ingest));
        System.out.println("Documents held by the Ingestion stand-in:");
        server.documents(SOURCE_ID).values().forEach(PlatformStart::print);

        Framework.getService(AutomationService.class).run("Nucleus.Sync.Users.Groups");
        // the operation tags every mapping with its bulk command id
        String sync = server.userMappings(SYSTEM_ID).values().iterator().next().at("/attributes/0/values/0").asText();
        System.out.println("Nucleus sync status: " + bulkService.getStatus(sync));
        System.out.println("User mappings held by the Nucleus stand-in:");
        server.userMappings(SYSTEM_ID).values().forEach(PlatformStart::print);
        System.out.println("Group mappings:");
        server.groupMappings(SYSTEM_ID).values().forEach(PlatformStart::print);
        System.out.println("Memberships:");
        server.memberMappings(SYSTEM_ID).forEach(PlatformStart::print);
    }

    protected static void print(JsonNode node) {
        try {
            System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(node));
        } catch (Exception e) {
            throw new RenterioException(e);
        }
    }
}
