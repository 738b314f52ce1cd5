package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for a field dependency check. Indicates that Jumpable field should be present only if the conditional field is {@code boolean true} or {@code Boolean.TRUE}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface JumpBooleanCondition {
    /**
     * Field should be presented only if the conditional field is {@code boolean true} or {@code Boolean.TRUE}
     * 
     * @return name of the conditional field
     */
    String field();

    /**
     * Counterpart to the {@code field} parameter
     * 
     * @see #field()
     * @return true when inverting target value
     */
    boolean invert() default false;
}
