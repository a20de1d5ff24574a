/*
 * Stand-in of the Renterio platform: a contributed generic scroll, named after the bulk action it feeds.
 */
package org.renterio.ecm.core.bulk;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

@XObject("scroll")
public class ScrollDescriptor implements Descriptor {

    @XNode("@name")
    protected String name;

    @XNode("@class")
    protected String className;

    @Override
    public String getId() {
        return name;
    }
}
