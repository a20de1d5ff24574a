/*
 * Exercises the HTTP clients against SERVER: tokens cached per service and scope, cursor paging of
 * Nucleus users, and how AuthClient and IngestClient handle bad credentials, an invalid token, an
 * absent entity, a forged upload URL and an unknown blob id.
 */
package org.renterio.hxai.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renterio.hxai.HxAiTestPlatform.SERVER;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.hxai.HxAiTestPlatform;
import org.renterio.hxai.bulk.scrolls.NucleusUsersScrollingResult;
import org.renterio.hxai.client.objects.json.NucleusGroupMapping;
import org.renterio.hxai.client.types.HxAiServiceType;
import org.renterio.hxai.services.HxAi;
import org.renterio.runtime.api.Framework;
import org.renterio.standin.PlatformStart;

class HxAiClientTest {

    @BeforeAll
    static void startPlatform() {
        HxAiTestPlatform.start();
    }

    /**
     * Returns a Nucleus token for the mappings scope, shared by the error checks below.
     */
    protected static String token() {
        return Framework.getService(HxAi.class)
                        .getToken(HxAiServiceType.NUCLEUS, AuthClient.HXAI_SCOPE_NUCLEUS_USER_GROUP_MAPPINGS);
    }

    @Test
    void reusesATokenWhileValid() {
        HxAi hxai = Framework.getService(HxAi.class);
        String token = hxai.getToken(HxAiServiceType.INGEST, "client-test");
        int issued = SERVER.tokensIssued();
        // The same service and scope return the cached token, and SERVER issues no new one.
        assertEquals(token, hxai.getToken(HxAiServiceType.INGEST, "client-test"));
        assertEquals(issued, SERVER.tokensIssued());
        // A different scope string gets its own token, so exactly one more is issued.
        assertNotEquals(token, hxai.getToken(HxAiServiceType.INGEST, "client-test other"));
        assertEquals(issued + 1, SERVER.tokensIssued());
    }

    @Test
    void pagesNucleusUsersWithTheCursorOfNext() throws Exception {
        SERVER.addNucleusUser("n-page-1", "page-1@client.example");
        SERVER.addNucleusUser("n-page-2", "page-2@client.example");
        String token = Framework.getService(HxAi.class).getToken(HxAiServiceType.NUCLEUS,
                AuthClient.HXAI_SCOPE_NUCLEUS_USERS);
        String cursor = null;
        int users = 0;
        int pages = 0;
        do {
            // With a page size of 1, each page holds one user. The cursor from the last page is
            // passed on, and an empty cursor ends the loop, hence users == pages.
            NucleusUsersScrollingResult page = AuthClient.getNucleusUsersSlugged(token, cursor, 1);
            cursor = page.cursor();
            users += page.result().size();
            pages++;
            // Each slugged user must have the form "userId:email".
            assertTrue(page.result().stream().allMatch(u -> u.matches("[^:]+:.+@.+")));
        } while (!cursor.isEmpty());
        assertTrue(users >= 2);
        assertEquals(users, pages);
    }

    @Test
    void failsOnErrorStatuses() throws Exception {
        // Empty client credentials make the token request fail.
        assertThrows(RenterioException.class, () -> AuthClient.getToken("", "", "client_credentials", "hxp"));
        RenterioException e = assertThrows(RenterioException.class,
                () -> AuthClient.getNucleusUsersSlugged("not-a-token", null, 10));
        // The exception message carries the HTTP status 401 of the rejected request.
        assertTrue(e.getMessage().contains("401"));
        // Reading an absent entity gives null, but tagging one throws.
        assertNull(AuthClient.getNucleusExternalEntity(NucleusGroupMapping.class, "absent", token(),
                PlatformStart.SYSTEM_ID));
        assertThrows(RenterioException.class, () -> AuthClient.tagNucleusMapping(NucleusGroupMapping.class, "absent",
                "tag", token(), PlatformStart.SYSTEM_ID));

        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "content");
        assertThrows(RenterioException.class,
                () -> IngestClient.uploadFile(SERVER.baseUrl() + "/upload/forged?signature=x", file, "text/plain"));
        String ingestToken = Framework.getService(HxAi.class).getToken(HxAiServiceType.INGEST, AuthClient.HXAI_SCOPE_INGEST);
        String unknownBlob = "[{\"objectId\":\"o\",\"sourceId\":\"s\",\"properties\":{\"p\":{\"file\":{\"id\":\"unknown\"}}}}]";
        // The payload points to a blob id that was never uploaded, so ingestion fails.
        assertThrows(RenterioException.class, () -> IngestClient.ingest(unknownBlob, ingestToken, "local"));
    }
}
