package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate version restriction for annotated field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JumpVersion {
    /**
     * Version number which was added this field
     */
    int since() default 0;

    /**
     * Last existing version number of field
     */
    int upTo() default Integer.MAX_VALUE;
}
