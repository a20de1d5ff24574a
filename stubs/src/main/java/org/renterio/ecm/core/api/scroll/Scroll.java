/*
 * Stand-in of the Renterio platform: yields the ids to process, page by page.
 */
package org.renterio.ecm.core.api.scroll;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface Scroll extends Iterator<List<String>>, AutoCloseable {

    void init(ScrollRequest request, Map<String, String> options);

    @Override
    void close();
}
