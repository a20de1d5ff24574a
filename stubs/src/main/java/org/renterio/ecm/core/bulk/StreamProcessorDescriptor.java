/*
 * Stand-in of the Renterio platform: a contributed stream processor, named after the bulk action it runs.
 */
package org.renterio.ecm.core.bulk;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

@XObject("streamProcessor")
public class StreamProcessorDescriptor implements Descriptor {

    @XNode("@name")
    protected String name;

    @XNode("@class")
    protected String className;

    @Override
    public String getId() {
        return name;
    }
}
