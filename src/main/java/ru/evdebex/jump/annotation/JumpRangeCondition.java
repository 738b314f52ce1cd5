package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to set up range limit constraint on a some field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JumpRangeCondition {
    /**
     * Name of field to constraint
     */
    String field();

    /**
     * Upper limit of target field
     */
    long lessOrEqual() default Long.MAX_VALUE;

    /**
     * Lower limit of target field
     */
    long greaterOrEqual() default Long.MIN_VALUE;
}
