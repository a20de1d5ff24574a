/*
 * Validates the parameters of an ingest bulk command. The eleven names given to the base class
 * through getParametersToValidate are the same eleven that validateCommand checks. Seven of them
 * are flags that must pass the boolean check. The three inline parameters may be either a string
 * or a list.
 */
package org.renterio.hxai.bulk.validation;

import java.util.Arrays;
import java.util.List;

import org.renterio.ecm.core.bulk.AbstractBulkActionValidation;
import org.renterio.ecm.core.bulk.message.BulkCommand;

public class IngestValidation extends AbstractBulkActionValidation {

    @Override
    protected List<String> getParametersToValidate() {
        return Arrays.asList("aggregateDefaultMappings",
                "aggregateDefaultTransformations",
                "aggregateDefaultPropertyMappers",
                "dryRun",
                "inlineMappings",
                "inlineTransformations",
                "inlinePropertyMappers",
                "onlyContent",
                "onlyAncestorsAndFolders",
                "persistMapping",
                "replaceMapping");
    }

    /**
     * Each check runs in the order shown, so an exception from one parameter ends validation
     * before the later parameters are examined.
     */
    @Override
    protected void validateCommand(BulkCommand command) throws IllegalArgumentException {
        validateBoolean("aggregateDefaultMappings", command);
        validateBoolean("aggregateDefaultTransformations", command);
        validateBoolean("aggregateDefaultPropertyMappers", command);
        validateBoolean("dryRun", command);
        validateStringOrList("inlineMappings", command);
        validateStringOrList("inlineTransformations", command);
        validateStringOrList("inlinePropertyMappers", command);
        validateBoolean("onlyContent", command);
        validateBoolean("onlyAncestorsAndFolders", command);
        validateBoolean("persistMapping", command);
        validateBoolean("replaceMapping", command);
    }

    /**
     * The string check runs first, and the list check runs only if the string check throws
     * IllegalArgumentException. A value accepted by either check therefore passes. A value
     * rejected by both surfaces the list check's exception.
     */
    protected void validateStringOrList(String param, BulkCommand command) {
        try {
            validateString(param, command);
        } catch (IllegalArgumentException e) {
            validateList(param, command);
        }
    }
}
