/*
 * Stand-in of the Renterio platform: a contributed operation class, identified by its Operation id.
 */
package org.renterio.ecm.automation;

import org.renterio.common.xmap.annotation.XNode;
import org.renterio.common.xmap.annotation.XObject;
import org.renterio.ecm.automation.core.annotations.Operation;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.model.Descriptor;

@XObject("operation")
public class OperationDescriptor implements Descriptor {

    @XNode("@class")
    protected String className;

    public Class<?> getOperationClass() {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RenterioException(e);
        }
    }

    @Override
    public String getId() {
        return getOperationClass().getAnnotation(Operation.class).id();
    }
}
