package org.renterio.hxai.bulk.scrolls;

import java.util.List;

/**
 * A page of Nucleus users together with the cursor for the next page.
 */
public record NucleusUsersScrollingResult(String cursor, List<String> result) {
}
