package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only applicable for scalar datatypes.
 * <p>
 * Used for datatypes(like short and int) to treat value as unsigned. For example in TLV when first bit of length value equals to 1 (for one byte length) we should read next one byte and treat it as
 * full length of value.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpUnsigned {
}
