package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Indicates that annotated field is {@code java.lang.Enum<E>} type
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@JumpType(scalar = true)
public @interface JumpEnum {
    /**
     * Assigns explicit representative value to an enum constant
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Ordinal {
        /**
         * Representative value of {@code Enum<E>}
         */
        int value();
    }

    /**
     * Size of {@code Enum<E>}
     */
    DataSize dataSize() default DataSize.TINY;
}
