package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to show dependencies between class fields. Indicates that {@code Jumpable} field should be presented only if other (conditional) field has "bitName" bit set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface JumpBitCondition {
    /**
     * Field name of conditional field
     */
    String fieldName();

    /**
     * Name of conditional field's bit
     */
    String bitName();

    /**
     * Invert condition
     */
    boolean inverse() default false;
}
