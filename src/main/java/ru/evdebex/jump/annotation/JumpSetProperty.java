package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that annotated field should be used as specified setter for specified property on target {@code Jumpable} class during unpacking binary data (at JUMP_RUN time). This is how JUMP_RUN VM
 * initiates when doing condition check.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpSetProperty {
    /**
     * Name of target property
     */
    String property();
}
