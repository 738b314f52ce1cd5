package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that class or single field can be marked by size limitation
 * <p>
 * For example {@code Map<String,String>} instances containing many small (less 256 bytes size) strings pairs. In this case we can mark the entire map with <code>
 * &#064;JumpLimited(limitation=ONE_BYTE_LENGTH, maxSize=128)
 * </code>
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpLimited {
    /**
     * Marking the size limitation as enumeration
     */
    Limitation limitation();

    /**
     * Maximum size (in bytes) of annotated {@code Jumpable} element
     */
    int maxSize() default 0;

    /**
     * Enumeration of possible types of size limiting
     */
    public enum Limitation {
        /**
         * These names match the length-prefixed DataLength constants. INFINITE, FIXED_LENGTH,
         * ONE_BYTE_ZTD and TWO_BYTE_ZTD have no counterpart here.
         */
        ONE_BYTE_LENGTH, TWO_BYTES_LITTLE_ENDIAN_LENGTH, TWO_BYTES_BIG_ENDIAN_LENGTH, ONE_BCD, TWO_BCD, THREE_BCD, BERTLV, FOUR_BYTES_BIG_ENDIAN_LENGTH;
    }
}
