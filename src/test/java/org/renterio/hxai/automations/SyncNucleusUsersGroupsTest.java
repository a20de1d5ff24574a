/*
 * Tests the operation that syncs Nucleus users and groups, end to end. Platform users and groups
 * and Nucleus users are seeded, SyncNucleusUsersGroups is run, and the user, group and member
 * mappings that SERVER holds for the system id are compared with expected sets. A second run
 * follows, after a mapping is posted outside any sync and two memberships are removed. It checks
 * that outdated mappings are deleted and that all remaining mappings carry the newer command's id.
 * sync() and members() read the mappings back from SERVER after each run.
 */
package org.renterio.hxai.automations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renterio.hxai.HxAiTestPlatform.SERVER;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renterio.hxai.HxAiTestPlatform;
import org.renterio.ecm.automation.AutomationService;
import org.renterio.ecm.core.bulk.BulkService;
import org.renterio.ecm.core.bulk.message.BulkStatus;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.hxai.client.AuthClient;
import org.renterio.hxai.client.objects.json.NucleusUserMapping;
import org.renterio.hxai.client.types.HxAiServiceType;
import org.renterio.hxai.services.HxAi;
import org.renterio.runtime.api.Framework;
import org.renterio.standin.PlatformStart;

class SyncNucleusUsersGroupsTest {

    @BeforeAll
    static void startPlatform() {
        HxAiTestPlatform.start();
    }

    protected static final String SYSTEM = PlatformStart.SYSTEM_ID;

    /**
     * Runs the operation and checks that every user and group mapping is tagged with the command it ran.
     */
    protected static String sync() throws Exception {
        // The operation does not return the id of the bulk command it starts, so the id is
        // recovered from the first attribute value of each user and group mapping, where the
        // command tag is stored.
        Framework.getService(AutomationService.class).run(SyncNucleusUsersGroups.ID);
        Set<String> tags = new HashSet<>();
        SERVER.userMappings(SYSTEM).values().forEach(m -> tags.add(m.at("/attributes/0/values/0").asText()));
        SERVER.groupMappings(SYSTEM).values().forEach(m -> tags.add(m.at("/attributes/0/values/0").asText()));
        // One distinct tag across all user and group mappings means each mapping was tagged by the
        // same command; a mapping left from an earlier run would make the count 2.
        assertEquals(1, tags.size());
        String commandId = tags.iterator().next();
        BulkStatus status = Framework.getService(BulkService.class).getStatus(commandId);
        assertEquals(BulkStatus.State.COMPLETED, status.getState());
        assertEquals(0, status.getErrorCount());
        // 122 Nucleus users are seeded (n-ann, n-ben and 120 others), so the total must exceed 100
        // for the check to pass.
        assertTrue(status.getTotal() > 100, "the users come in several pages");
        return commandId;
    }

    protected static Set<String> members() {
        Set<String> members = new HashSet<>();
        for (JsonNode m : SERVER.memberMappings(SYSTEM)) {
            // Each membership becomes a "group/user" string, so memberships can be compared as a
            // set regardless of order.
            members.add(m.get("externalGroupId").asText() + "/" + m.get("memberExternalUserId").asText());
        }
        return members;
    }

    @Test
    void mapsUsersGroupsAndMembersThenDeletesOutdatedOnes() throws Exception {
        UserManager userManager = Framework.getService(UserManager.class);
        userManager.createGroup("sync-a");
        userManager.createGroup("sync-b");
        userManager.createGroup("sync-文書");
        // The email is mixed-case while the Nucleus user n-ann has it in lower case; the
        // assertions below still expect sync-ann to be mapped to n-ann.
        userManager.createUser("sync-ann", "Ann@Sync.example", "sync-a", "sync-b", "sync-文書");
        userManager.createUser("sync-ben", "ben@sync.example", "sync-b");
        // sync-cid has no Nucleus user with its email, so no user mapping is expected for it.
        userManager.createUser("sync-cid", "cid@sync.example");
        SERVER.addNucleusUser("n-ann", "ann@sync.example");
        // These 120 users have emails that match no platform user; they only lengthen the listing
        // and produce no mapping.
        for (int i = 0; i < 120; i++) {
            SERVER.addNucleusUser("n-other-" + i, "other-" + i + "@elsewhere.example");
        }
        SERVER.addNucleusUser("n-ben", "ben@sync.example");

        String first = sync();
        assertEquals("n-ann", SERVER.userMappings(SYSTEM).get("sync-ann").get("userId").asText());
        // Only users whose email matches a Nucleus user are mapped, and all three groups of the
        // mapped users get a group mapping.
        assertEquals(Set.of("sync-ann", "sync-ben"), SERVER.userMappings(SYSTEM).keySet());
        assertEquals(Set.of("sync-a", "sync-b", "sync-文書"), SERVER.groupMappings(SYSTEM).keySet());
        assertEquals(Set.of("sync-a/sync-ann", "sync-b/sync-ann", "sync-b/sync-ben", "sync-文書/sync-ann"), members());

        // a mapping no command of this platform made, and memberships the platform no longer has
        HxAi hxai = Framework.getService(HxAi.class);
        // A mapping posted directly carries no tag from any sync command, so the next sync is
        // expected to delete it along with the removed memberships.
        String token = hxai.getToken(HxAiServiceType.NUCLEUS, AuthClient.HXAI_SCOPE_NUCLEUS_USER_GROUP_MAPPINGS);
        AuthClient.postNucleusMappings(NucleusUserMapping.class, Set.of(new NucleusUserMapping("n-gone", "gone")),
                token, SYSTEM);
        userManager.removeUserFromGroup("sync-ben", "sync-b");
        // After this removal sync-a has no members left, so its group mapping and its membership
        // are expected to disappear.
        userManager.removeUserFromGroup("sync-ann", "sync-a");

        String second = sync();
        // Each run submits a new bulk command, so the tags of the two runs differ.
        assertNotEquals(first, second);
        assertEquals(Set.of("sync-ann", "sync-ben"), SERVER.userMappings(SYSTEM).keySet());
        assertEquals(Set.of("sync-b", "sync-文書"), SERVER.groupMappings(SYSTEM).keySet());
        assertEquals(Set.of("sync-b/sync-ann", "sync-文書/sync-ann"), members());
        // Nucleus itself is queried for the members of sync-a; it must report none, not only the
        // member mappings SERVER lists.
        assertEquals(List.of(), List.copyOf(AuthClient.getNucleusMembersInGroup("sync-a", token, SYSTEM)));
    }
}
