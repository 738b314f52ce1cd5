package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Indicates that annotated field is a {@code java.lang.String}
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = true)
public @interface JumpString {
    /**
     * Encoding name for annotated string field
     */
    String encoding() default "ASCII";

    /**
     * @see DataLength
     * @return data length type
     */
    DataLength dataLength();

    /**
     * Maximal length of string.
     * <p>
     * Description of {@code maxSize} attribute depends on {@code dataLength} value. For example when {@code dataLength} has value {@code DataLength.FIXED_LENGTH} then
     * {@code maxSize} field determines length of string contained in data structure.
     */
    int maxSize() default 0;
}
