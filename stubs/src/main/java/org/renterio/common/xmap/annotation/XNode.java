/*
 * Stand-in of the Renterio platform: binds a field to an attribute ("@name"), a child element ("child",
 * "child@name") or the element's own text ("." or "").
 */
package org.renterio.common.xmap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XNode {
    String value() default "";
}
