/*
 * Stand-in of the Renterio platform: validates a command when it is submitted; an unknown or wrongly typed
 * parameter is refused with an IllegalArgumentException.
 */
package org.renterio.ecm.core.bulk;

import java.util.List;

import org.renterio.ecm.core.bulk.message.BulkCommand;

public abstract class AbstractBulkActionValidation {

    public void validate(BulkCommand command) throws IllegalArgumentException {
        List<String> known = getParametersToValidate();
        for (String param : command.getParams().keySet()) {
            if (!known.contains(param)) {
                throw new IllegalArgumentException("Unknown parameter: " + param + " for action: "
                        + command.getAction());
            }
        }
        validateCommand(command);
    }

    protected abstract List<String> getParametersToValidate();

    protected abstract void validateCommand(BulkCommand command) throws IllegalArgumentException;

    protected void validateBoolean(String param, BulkCommand command) {
        validateType(param, command, Boolean.class);
    }

    protected void validateString(String param, BulkCommand command) {
        validateType(param, command, String.class);
    }

    protected void validateList(String param, BulkCommand command) {
        validateType(param, command, List.class);
    }

    protected void validateType(String param, BulkCommand command, Class<?> type) {
        Object value = command.getParam(param);
        if (value != null && !type.isInstance(value)) {
            throw new IllegalArgumentException("Invalid " + param + " parameter: " + value + ", expected a "
                    + type.getSimpleName());
        }
    }
}
