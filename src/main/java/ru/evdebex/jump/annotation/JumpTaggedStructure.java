package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type-level layout of a tagged record: tag width, length encoding, and whether tag or length
 * comes first.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpTaggedStructure {
    // The constants differ only in the relative order of tag and length.
    enum Order {
        /** Tag comes before length, default. To be used with ONE_BYTE and TWO_BYTES JumpTag. */
        TLV,
        /** Length comes before tag, say, for InvertedBER data formats. */
        LTV
    }

    /** Number of bytes that tag takes (when it is unary (BER < 127) or binary (any other so far)). */
    int tagSize() default 1;

    /** Limitation method for proclaimed (either explicitly or via JumpLimited annotations). */
    JumpLimited.Limitation limitation();

    /** Tag order (tag first or length first) */
    Order order() default Order.TLV;
}
