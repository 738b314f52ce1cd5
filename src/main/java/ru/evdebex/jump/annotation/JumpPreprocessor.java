package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to mark methods that should be executed prior to unpack data from binary format.
 * <p>
 * Method should returns {@code void} type.
 * <p>
 * This annotation may be useful in complex external protocols where determining data structure should be based on large set of data fields.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpPreprocessor {
}
