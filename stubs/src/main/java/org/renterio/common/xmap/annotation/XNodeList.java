/*
 * Stand-in of the Renterio platform: binds a list field to the child elements of a name.
 */
package org.renterio.common.xmap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XNodeList {
    String value();

    Class<?> type();

    Class<?> componentType();
}
