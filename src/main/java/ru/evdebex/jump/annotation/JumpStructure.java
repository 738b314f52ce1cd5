package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for order fields in {@code Jumpable} classes with one remark:
 * list of field names should be full and unique.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpStructure {
    /**
     * List of field names
     */
    String[] fields();
}
