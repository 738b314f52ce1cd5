package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes byte order in numeric data
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JumpByteOrder {
    /**
     * Indicates that int value is included in LTV TLV structure as little endian
     */
    boolean littleEndian() default true;
}
