/*
 * Stand-in of the Renterio platform: a contributed bulk action.
 */
package org.renterio.ecm.core.bulk;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.runtime.model.Descriptor;

@XObject("action")
public class BulkActionDescriptor implements Descriptor {

    @XNode("@name")
    protected String name;

    @XNode("@bucketSize")
    protected int bucketSize = 100;

    @XNode("@batchSize")
    protected int batchSize = 25;

    @XNode("@validationClass")
    protected String validationClass;

    @Override
    public String getId() {
        return name;
    }
}
