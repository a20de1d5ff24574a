/*
 * Keeps HxAi access tokens and pre-signed upload URLs in two thread-shared caches, then uses them
 * to send ingestion payloads, upload blobs and synchronize Nucleus user, group and membership
 * mappings. getToken and nextPresignedUrl feed the other methods: ingest and
 * uploadBlobIfNewOrLight both use the INGEST token, and mapNucleusUsers uses the NUCLEUS one.
 * Credentials, the environment key and the system id are read from ConfigurationService on each
 * call. stop empties both caches, so the next call after a restart fetches fresh tokens and URLs.
 */
package org.renterio.hxai.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.hxai.client.AuthClient;
import org.renterio.hxai.client.HxAiCredentials;
import org.renterio.hxai.client.IngestClient;
import org.renterio.hxai.client.JwtTokenSupplier;
import org.renterio.hxai.client.PresignedUrlSupplier;
import org.renterio.hxai.client.objects.PreSignedUrl;
import org.renterio.hxai.client.objects.json.IngestDocumentSet;
import org.renterio.hxai.client.objects.json.NucleusGroupMapping;
import org.renterio.hxai.client.objects.json.NucleusMemberMapping;
import org.renterio.hxai.client.objects.json.NucleusUser;
import org.renterio.hxai.client.objects.json.NucleusUserMapping;
import org.renterio.hxai.client.objects.json.mappers.MapperSupplier;
import org.renterio.hxai.client.objects.json.post.filters.FlattenNestedFilesPostFilter;
import org.renterio.hxai.client.objects.json.supervisors.IngestDocumentSupervisor;
import org.renterio.hxai.client.types.HxAiServiceType;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.model.ComponentContext;
import org.renterio.runtime.model.DefaultComponent;
import org.renterio.runtime.services.config.ConfigurationService;

public class HxAiServiceImpl extends DefaultComponent implements HxAi {

    private static final Logger log = LogManager.getLogger(HxAiServiceImpl.class);

    // client id and secret per service type: hxai.ingest.client.id, hxai.nucleus.client.secret...
    public static final String HXAI_CLIENT_ID = "hxai.%s.client.id";

    public static final String HXAI_CLIENT_SECRET = "hxai.%s.client.secret";

    public static final String HXAI_ENVIRONMENT_KEY = "hxai.environment.key";

    public static final String HXAI_NUCLEUS_SYSTEM_ID = "hxai.nucleus.system.id";

    protected static final String GRANT_TYPE = "client_credentials";

    // tokens per service type and scope
    protected final Map<String, JwtTokenSupplier> tokens = new ConcurrentHashMap<>();

    /**
     * Pre-signed URL suppliers shared by concurrent uploads; nextPresignedUrl drops a polled
     * supplier whose get() returns null and refills the queue only once it is empty.
     */
    protected final Queue<PresignedUrlSupplier> presignedUrls = new ConcurrentLinkedQueue<>();

    @Override
    public void stop(ComponentContext context) throws InterruptedException {
        super.stop(context);
        tokens.clear();
        presignedUrls.clear();
    }

    @Override
    public String getToken(HxAiServiceType type, String scope) {
        // The key joins type and scope, e.g. INGEST with scope "s" gives "INGEST s".
        // ConcurrentHashMap.compute runs atomically per key, so concurrent callers for the same
        // key never fetch two tokens. A cached supplier is kept only while its get() is non-null.
        // If newToken throws, the exception leaves compute and the old mapping stays.
        return tokens.compute(type + " " + scope,
                (key, supplier) -> supplier != null && supplier.get() != null ? supplier : newToken(type, scope))
                     .get();
    }

    protected JwtTokenSupplier newToken(HxAiServiceType type, String scope) {
        ConfigurationService cs = Framework.getService(ConfigurationService.class);
        // The lower-cased name fills the key templates, e.g. NUCLEUS gives hxai.nucleus.client.id.
        // Missing properties fall back to empty strings, which are still sent.
        String name = type.name().toLowerCase();
        HxAiCredentials credentials = new HxAiCredentials(cs.getString(HXAI_CLIENT_ID.formatted(name), ""),
                cs.getString(HXAI_CLIENT_SECRET.formatted(name), ""));
        try {
            return AuthClient.getToken(credentials.id(), credentials.secret(), GRANT_TYPE, scope);
        } catch (IOException e) {
            // Wrapping in an unchecked exception is needed because newToken runs inside the
            // compute lambda in getToken, which cannot throw IOException.
            throw new RenterioException(e);
        }
    }

    protected String getEnvironmentKey() {
        return Framework.getService(ConfigurationService.class).getString(HXAI_ENVIRONMENT_KEY, "");
    }

    @Override
    public void ingest(Set<IngestDocumentSupervisor> supervisors, boolean dryRun) throws IOException {
        IngestDocumentSet idocs = new IngestDocumentSet();
        supervisors.forEach(s -> idocs.add(s.getIdoc()));
        // blobs are uploaded while the documents are turned into JSON
        ObjectMapper mapper = MapperSupplier.getMapper(dryRun);
        // The service receives the array returned by the post-filter, not the raw tree of the
        // document set.
        ArrayNode docs = FlattenNestedFilesPostFilter.accept(mapper.valueToTree(idocs));
        String payload = mapper.writeValueAsString(docs);
        // A dry run still builds the whole payload with the dry-run mapper and only skips sending
        // it. Matching that, uploadBlobIfNewOrLight does nothing and returns null on a dry run.
        if (dryRun) {
            log.info("Dry run, ingestion payload not sent: {}", payload);
            return;
        }
        IngestClient.ingest(payload, getToken(HxAiServiceType.INGEST, AuthClient.HXAI_SCOPE_INGEST),
                getEnvironmentKey());
    }

    @Override
    public String uploadBlobIfNewOrLight(String docId, Blob blob, int maxLightSize, boolean dryRun) {
        if (dryRun) {
            return null;
        }
        String token = getToken(HxAiServiceType.INGEST, AuthClient.HXAI_SCOPE_INGEST);
        String environmentKey = getEnvironmentKey();
        try {
            // Only blobs longer than maxLightSize are checked with a HEAD request first; the &&
            // short-circuit uploads light blobs without that check. For example, with maxLightSize
            // 1024, a 500-byte blob is always uploaded, while a 5000-byte blob whose digest the
            // service already holds for docId returns null.
            if (blob.getLength() > maxLightSize && IngestClient.head(docId, blob.getDigest(), token, environmentKey)) {
                log.debug("Blob: {} of document: {} is already held by the Ingestion service", blob.getDigest(),
                        docId);
                return null;
            }
            PreSignedUrl url = nextPresignedUrl(token, environmentKey);
            IngestClient.uploadFile(url.url(), blob.getFile(), blob.getMimeType());
            // The id of the pre-signed URL used is returned; null means nothing was uploaded.
            return url.id();
        } catch (IOException | URISyntaxException e) {
            throw new RenterioException(e);
        }
    }

    /**
     * @return the next unexpired pre-signed URL, the queue being refilled from the Ingestion service when empty
     */
    protected PreSignedUrl nextPresignedUrl(String token, String environmentKey)
            throws IOException, URISyntaxException {
        // Each pass takes one supplier. A non-null URL is returned at once, and a supplier giving
        // null is discarded before the loop polls again. Checking isEmpty again inside the lock
        // makes sure that, of several threads that found the queue empty, only the first fetches a
        // new batch.
        while (true) {
            PresignedUrlSupplier supplier = presignedUrls.poll();
            PreSignedUrl url = supplier == null ? null : supplier.get();
            if (url != null) {
                return url;
            }
            if (supplier == null) {
                synchronized (presignedUrls) {
                    if (presignedUrls.isEmpty()) {
                        presignedUrls.addAll(IngestClient.getPreSignedIngestionURLs(token, environmentKey));
                    }
                }
            }
        }
    }

    @Override
    public void mapNucleusUsers(List<String> sluggedUsers, String commandId) {
        String token = getToken(HxAiServiceType.NUCLEUS, AuthClient.HXAI_SCOPE_NUCLEUS_USER_GROUP_MAPPINGS);
        // The system id is null when the property is not set.
        String systemId = Framework.getService(ConfigurationService.class).getString(HXAI_NUCLEUS_SYSTEM_ID, null);
        UserManager userManager = Framework.getService(UserManager.class);
        Set<NucleusUserMapping> users = new HashSet<>();
        // the platform memberships of the matched users, per group
        Map<String, Set<NucleusMemberMapping>> members = new HashMap<>();
        // Only the values of the returned map are used. A Nucleus user whose email matches no
        // platform user gets no mapping, and neither do that user's groups.
        for (NucleusUser nucleusUser : AuthClient.mapNucleusUsersByEmail(sluggedUsers).values()) {
            UserManager.User user = userManager.getUserByEmail(nucleusUser.email());
            if (user == null) {
                log.debug("No platform user for Nucleus user: {}", nucleusUser.email());
                continue;
            }
            users.add(new NucleusUserMapping(nucleusUser.userId(), user.name()));
            // Each group of a matched user gets one membership entry. For example, alice in g1 and
            // g2 gives g1 → {(g1, alice)} and g2 → {(g2, alice)}.
            user.groups().forEach(g -> members.computeIfAbsent(g, k -> new HashSet<>())
                                              .add(new NucleusMemberMapping(g, user.name())));
        }
        // Group mappings exist only for groups that hold at least one matched user.
        Set<NucleusGroupMapping> groups = members.keySet()
                                                 .stream()
                                                 .map(NucleusGroupMapping::new)
                                                 .collect(Collectors.toSet());
        // Users and groups are posted and tagged with commandId before any membership is touched.
        // commandId is the same id later passed to deleteNucleusExternalEntitiesWithoutTag.
        AuthClient.postNucleusMappings(NucleusUserMapping.class, users, token, systemId);
        AuthClient.postNucleusMappings(NucleusGroupMapping.class, groups, token, systemId);
        users.forEach(u -> AuthClient.tagNucleusMapping(NucleusUserMapping.class, u.externalId(), commandId, token,
                systemId));
        groups.forEach(g -> AuthClient.tagNucleusMapping(NucleusGroupMapping.class, g.externalId(), commandId, token,
                systemId));

        // Limiting deletions to the usernames of this call leaves the memberships of other users
        // in the same Nucleus group alone.
        Set<String> usernames = users.stream().map(NucleusUserMapping::externalId).collect(Collectors.toSet());
        Set<NucleusMemberMapping> missing = new HashSet<>();
        try {
            // Only groups present in members are checked. For example, if the platform group g1
            // has only alice, and Nucleus holds (g1, alice) and (g1, bob) with bob matched in this
            // call, then (g1, bob) is deleted. If bob is not part of this call, his membership is
            // kept.
            for (Map.Entry<String, Set<NucleusMemberMapping>> e : members.entrySet()) {
                Set<NucleusMemberMapping> held = AuthClient.getNucleusMembersInGroup(e.getKey(), token, systemId);
                // memberships of this call's users that the platform group no longer has
                Set<NucleusMemberMapping> outdated = held.stream()
                                                         .filter(m -> usernames.contains(m.memberExternalUserId())
                                                                 && !e.getValue().contains(m))
                                                         .collect(Collectors.toSet());
                if (!outdated.isEmpty()) {
                    AuthClient.deleteNucleusMembers(outdated, token, systemId);
                }
                // Held membership is decided by NucleusMemberMapping equality. Missing entries are
                // collected across all groups and posted in one call after the loop.
                e.getValue().stream().filter(m -> !held.contains(m)).forEach(missing::add);
            }
        } catch (URISyntaxException e) {
            throw new RenterioException(e);
        }
        AuthClient.postNucleusMappings(NucleusMemberMapping.class, missing, token, systemId);
        // Runs last, after every mapping of this call has been posted and tagged.
        AuthClient.deleteNucleusExternalEntitiesWithoutTag(commandId, token, systemId);
    }
}
