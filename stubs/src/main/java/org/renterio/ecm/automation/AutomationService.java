/*
 * Stand-in of the Renterio platform: runs a contributed operation by its id, its @Context fields filled with the
 * platform's services by type (the CoreSession among them).
 */
package org.renterio.ecm.automation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.renterio.ecm.automation.core.annotations.Context;
import org.renterio.ecm.automation.core.annotations.OperationMethod;
import org.renterio.ecm.core.api.RenterioException;
import org.renterio.runtime.api.Framework;
import org.renterio.runtime.model.DefaultComponent;

public class AutomationService extends DefaultComponent {

    public Object run(String operationId) throws Exception {
        OperationDescriptor descriptor = getDescriptor("operations", operationId);
        if (descriptor == null) {
            throw new RenterioException("Unknown operation: " + operationId);
        }
        Class<?> type = descriptor.getOperationClass();
        Object operation = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Context.class)) {
                field.setAccessible(true);
                field.set(operation, Framework.getService(field.getType()));
            }
        }
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(OperationMethod.class)) {
                try {
                    return method.invoke(operation);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception cause ? cause : e;
                }
            }
        }
        throw new RenterioException("No operation method in: " + type.getName());
    }
}
