/*
 * Automation operation that submits a bulk command for the nucleusMapping action;
 * NucleusMappingComputation then processes that command and hands each batch of ids to the HxAi
 * service's user mapping.
 */
package org.renterio.hxai.automations;

import java.io.IOException;

import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.core.api.CoreSession;
import org.renterio.ecm.core.bulk.BulkService;
import org.renterio.ecm.core.bulk.message.BulkCommand;
import org.renterio.hxai.bulk.action.NucleusMappingAction;
import org.renterio.hxai.services.HxAi;
import org.renterio.runtime.api.Framework;

/**
 * Sync Nucleus users & groups with Renterio users & groups
 */
@Operation(id = SyncNucleusUsersGroups.ID, label = "sync Nucleus users & groups", description = "sync local users and groups known of the UserManager with Nucleus", category = "Users & Groups")
public class SyncNucleusUsersGroups {
    public static final String ID = "Nucleus.Sync.Users.Groups";

    /**
     * Passed unchanged as the query of the bulk command, which uses the generic scroller, so how
     * it is read depends on that scroller.
     */
    protected static final String QUERY = "NucleusSpecific";

    @Context
    protected CoreSession session;

    @Context
    protected HxAi hxai;

    @OperationMethod
    public void run() throws IOException {
        // The command runs as the "system" user, and run returns once the command is submitted
        // rather than after the mapping is done.
        BulkCommand command = new BulkCommand.Builder(NucleusMappingAction.ACTION_NAME, QUERY, "system")
                .useGenericScroller()
                .build();

        BulkService service = Framework.getService(BulkService.class);
        service.submit(command);
    }

}
