/*
 * Reads Nucleus user identifiers one page at a time through the bulk Scroll contract. Each next
 * call gets a token for the Nucleus users scope, asks AuthClient for the page after the current
 * cursor, and sizes that page with the bucket size configured for this scroll's name. It then
 * keeps the cursor returned with the page. hasNext stops the scroll once that cursor equals
 * NO_MORE_CURSOR.
 */
package org.renterio.hxai.bulk.scrolls;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.RenterioException;
import org.renterio.ecm.core.api.scroll.Scroll;
import org.renterio.ecm.core.api.scroll.ScrollRequest;
import org.renterio.ecm.core.bulk.BulkAdminService;
import org.renterio.hxai.client.AuthClient;
import org.renterio.hxai.client.types.HxAiServiceType;
import org.renterio.hxai.services.HxAi;
import org.renterio.runtime.api.Framework;

/**
 * A Scroll that yields the Nucleus users, page by page.
 */
public class NucleusMappingScroll implements Scroll {

    public static final String SCROLL_NAME = "nucleusMapping";

    public static final String NO_MORE_CURSOR = "";

    /**
     * Starts as null, which hasNext treats as more to read, so the first next call passes a null
     * cursor. After that it holds the cursor returned with the last page.
     */
    protected String cursor;

    @Override
    public void init(ScrollRequest scrollRequest, Map<String, String> map) {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean hasNext() {
        return !NO_MORE_CURSOR.equals(cursor);
    }

    @Override
    public List<String> next() {
        HxAi hxAiService = Framework.getService(HxAi.class);
        String token = hxAiService.getToken(HxAiServiceType.NUCLEUS, AuthClient.HXAI_SCOPE_NUCLEUS_USERS);
        try {
            NucleusUsersScrollingResult cursorAndResult = AuthClient.getNucleusUsersSlugged(token, cursor,
                    Framework.getService(BulkAdminService.class)
                             .getBucketSize(SCROLL_NAME));
            cursor = cursorAndResult.cursor();
            return cursorAndResult.result();

        } catch (IOException | URISyntaxException e) {
            // I/O and URI failures are wrapped in an unchecked exception because next declares no
            // checked exceptions.
            throw new RenterioException(e);
        }
    }
    
}
