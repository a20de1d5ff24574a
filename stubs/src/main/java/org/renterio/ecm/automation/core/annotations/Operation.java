/*
 * Stand-in of the Renterio platform: marks an automation operation.
 */
package org.renterio.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Operation {
    String id();

    String label() default "";

    String description() default "";

    String category() default "";
}
