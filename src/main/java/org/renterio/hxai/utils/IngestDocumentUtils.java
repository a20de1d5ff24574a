/*
 * Navigates document hierarchies and extracts read permissions. The path helpers compute ancestor
 * paths and load the matching documents through the document's core session. getDivergentAncestors
 * loads only the ancestors of a target that lie below its common prefix with a base. getReadAcls
 * reduces the local ACL to granted and denied READ entries, each tagged as a group or a user
 * through the user manager, and getAncestorIds lists ancestor ids starting with the root.
 */
package org.renterio.hxai.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.renterio.common.utils.Path;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.PathRef;
import org.renterio.ecm.core.api.security.ACE;
import org.renterio.ecm.core.api.security.ACL;
import org.renterio.ecm.core.api.security.SecurityConstants;
import org.renterio.ecm.platform.usermanager.UserManager;
import org.renterio.hxai.client.types.IngestOwnerType;
import org.renterio.runtime.api.Framework;

public final class IngestDocumentUtils {

    private IngestDocumentUtils() {

    }

    /**
     * Returns the n proper ancestors of an n-segment path, shallowest first. Index i keeps the
     * first i segments, so "/a/b/c" yields paths of 0, 1 and 2 segments and never the path itself.
     * A path with no segments yields an empty list.
     */
    public static List<Path> getAncestorPaths(final Path path) {
        final ArrayList<Path> ret = new ArrayList<>();
        final int maxLen = path.segments().length - 1;
        for (int i = 0; i <= maxLen; i++) {
            ret.add(path.removeLastSegments(path.segments().length - i));
        }
        return ret;
    }

    /**
     * Makes one getDocument call per ancestor path, keeping the root-first order.
     */
    public static List<DocumentModel> getAncestorDocuments(final DocumentModel doc) {
        return getAncestorPaths(doc.getPath()).stream()
                                              .map(p -> doc.getCoreSession().getDocument(new PathRef(p.toString())))
                                              .collect(Collectors.toList());
    }

    /**
     * Returns the documents on the target's path that lie strictly between its deepest common
     * ancestor with base and the target itself. For example, base "/a/x" and target "/a/b/c/d"
     * share 1 segment, giving "/a/b" and "/a/b/c". A null base prepends the root document and
     * compares against the root's path.
     */
    public static ArrayList<DocumentModel> getDivergentAncestors(final DocumentModel base,
                                                                 final DocumentModel target) {
        final ArrayList<DocumentModel> docs = new ArrayList<>();
        final Path previous;
        if (base == null) {
            // without a base, start from the root document
            docs.add(target.getCoreSession().getRootDocument());
            previous = docs.get(0).getPath();
        } else {
            previous = base.getPath();
        }
        final Path next = target.getPath();
        // A null path on either side yields a new empty list, so the root added above is dropped
        // too.
        if (next == null || previous == null) {
            return new ArrayList<>();
        }
        final int commonSize = previous.matchingFirstSegments(next);
        // Starting at commonSize + 1 skips the shared ancestor, and stopping before segmentCount
        // excludes the target.
        for (int i = commonSize + 1; i < next.segmentCount(); i++) {
            docs.add(target.getCoreSession().getDocument(new PathRef(next.uptoSegment(i).toString())));
        }
        return docs;
    }

    /*
     * Returns the granted ("read") and denied ("deny") user/group entries of the local ACL, or null without local ACL.
     */
    public static Map<String, List<Map<String, String>>> getReadAcls(final DocumentModel doc) {
        // Only the local ACL is read; ACEs in any other ACL of the ACP are ignored.
        final ACL localAcl = doc.getACP().getACL(ACL.LOCAL_ACL);
        if (localAcl == null) {
            return null;
        }
        // Only the exact READ permission is kept. partitioningBy always creates both the true and
        // false keys, so collectAcl gets a list, possibly empty, for each.
        final Map<Boolean, List<ACE>> readAces = localAcl.stream()
                                                         .filter(ace -> ace.getPermission()
                                                                           .equals(SecurityConstants.READ))
                                                         .collect(Collectors.partitioningBy(ACE::isGranted));
        return Map.of("read", collectAcl(readAces, true),
                "deny", collectAcl(readAces, false));
    }

   private static List<Map<String, String>> collectAcl(final Map<Boolean, List<ACE>> readAces, final boolean isGranted) {
        return readAces.get(isGranted)
                .stream()
                .map(IngestDocumentUtils::mapAce)
                .collect(Collectors.toList());
    }
   
    private static Map<String, String> mapAce(ACE ace) {
        return Map.of("type", getOwnerType(ace.getUsername()), "id", ace.getUsername());
    }

    /**
     * Any id the user manager does not resolve as a group, including unknown ids, is reported as a
     * user.
     */
    private static String getOwnerType(final String ownerId) {
        final UserManager userManager = Framework.getService(UserManager.class);
        if (userManager.getGroup(ownerId) != null) {
            return IngestOwnerType.GROUP.name();
        }
        return IngestOwnerType.USER.name();
    }

    /**
     * Returns null, not an empty list, for the root or for a document without a parent reference.
     * Otherwise it returns the root id followed by the ids that getParentDocuments returns for the
     * parent reference.
     */
    public static List<String> getAncestorIds(final DocumentModel doc) {
        final String rootId = doc.getCoreSession().getRootDocument().getId();
        if (doc.getId().equals(rootId) || doc.getParentRef() == null) {
            return null;
        }
        final ArrayList<String> list = new ArrayList<>();
        list.add(rootId);
        list.addAll(doc.getCoreSession()
               .getParentDocuments(doc.getParentRef())
               .stream()
               .map(DocumentModel::getId)
               .toList());
        return list;
    }

}
