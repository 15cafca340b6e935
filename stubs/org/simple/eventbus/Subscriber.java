/*
 * Stand-in for AndroidEventBus's @Subscriber annotation (the library is not served by a registry).
 * Marks a one-parameter method that EventBus.post(event, tag) delivers to.
 */
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
    String tag() default "default_tag";
}
