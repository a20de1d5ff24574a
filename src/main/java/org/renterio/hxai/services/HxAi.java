package org.renterio.hxai.services;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.renterio.ecm.core.api.Blob;
import org.renterio.hxai.client.objects.json.supervisors.IngestDocumentSupervisor;
import org.renterio.hxai.client.types.HxAiServiceType;

/**
 * The HxAi services: tokens, ingestion of documents and their blobs, Nucleus user and group mappings.
 */
public interface HxAi {

    /**
     * @return a client-credentials token for the service and scope, reused until it is about to expire
     */
    String getToken(HxAiServiceType type, String scope);

    /**
     * Sends the IngestDocuments of the supervisors to the Ingestion service; in dry run the payload is only logged.
     */
    void ingest(Set<IngestDocumentSupervisor> supervisors, boolean dryRun) throws IOException;

    /**
     * @return the id of the uploaded blob, or null when nothing was uploaded (dry run, or a blob larger than
     *         maxLightSize that the Ingestion service already holds for that document)
     */
    String uploadBlobIfNewOrLight(String docId, Blob blob, int maxLightSize, boolean dryRun);

    /**
     * Maps the given Nucleus users ("userId:email") to the platform users of the same email, with their groups and
     * memberships, tagged with the command id; mappings that this command has not tagged are deleted.
     */
    void mapNucleusUsers(List<String> sluggedUsers, String commandId);
}
