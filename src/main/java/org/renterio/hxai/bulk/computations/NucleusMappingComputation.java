/*
 * Processes each batch of the nucleusMapping bulk command by passing its ids and the command id
 * straight to the HxAi service's user mapping, without loading documents or using the ingestion
 * options the base class reads.
 */
package org.renterio.hxai.bulk.computations;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.hxai.bulk.action.NucleusMappingAction;
import org.renterio.hxai.services.HxAi;
import org.renterio.runtime.api.Framework;

public class NucleusMappingComputation extends AbstractIngestComputation {

    private static final Logger log = LogManager.getLogger(NucleusMappingComputation.class);

    public NucleusMappingComputation() {
        this(NucleusMappingAction.ACTION_FULL_NAME, NB_OUTPUT_STREAMS);
    }

    public NucleusMappingComputation(String name, int nbOutputStreams) {
        super(name, nbOutputStreams);
    }

    @Override
    protected void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties) {
        log.trace("filtering " + ids.size() + " Nucleus users to map for system integration. Command: " + command.getId());
        // An exception thrown by mapNucleusUsers is not caught here, so no error is added to the
        // delta by this method.
        Framework.getService(HxAi.class).mapNucleusUsers(ids,command.getId());
    }

}
