package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Indicates that annotated field is a {@code java.util.BitSet} array.
 * <p>
 * Size of array determined from {@code size} attribute. Bits, to which you want to assign a certain value, should be marked with annotation {@link JumpBitmap.Bit}.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = true)
public @interface JumpBitmap {
    /**
     * Size (in bits) of annotated {@code BitSet} field
     */
    int size();

    /**
     * Used for find target bit in {@code BitSet}
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Bit {
        /**
         * Offset of target bit relative to beginning of {@code BitSet}.
         */
        int value();
    }
}
