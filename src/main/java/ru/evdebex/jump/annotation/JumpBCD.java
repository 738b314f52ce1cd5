package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Indicates that annotated field is a BCD-encoded positive number.
 * <p>
 * Annotated field must have one of following java types (or it's subtype):<br/>
 * {@link java.lang.Integer}<br/>
 * {@link java.lang.Long}<br/>
 * {@link java.math.BigInteger}
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = true)
public @interface JumpBCD {
    /**
     * Count of nibbles holding this JumpBCD
     */
    int nibbles();
}
