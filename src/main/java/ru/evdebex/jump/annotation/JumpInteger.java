package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Indicates that annotated field is a {@code java.lang.Integer}
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = true)
public @interface JumpInteger {
}
