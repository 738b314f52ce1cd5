package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for a field dependency check. Indicates that Jumpable field should be present when certain enum ordinal is active. For example if {@code field} of annotated field points to {@code Alphabet}
 * enum class then {@code ordinal} value can be from 0 to 25. For ordinals greater than 25 value of annotated field will be suppressed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JumpEnumCondition {
    /**
     * Name of enum typed field
     */
    String field();

    /**
     * Expected enum typed field ordinal
     */
    int ordinal();

    /**
     * Invert condition
     */
    boolean invert() default false;
}
