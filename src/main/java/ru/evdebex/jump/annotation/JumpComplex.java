package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Indicates that annotated field is a class that becoming on hire in <code>Jump Library</code>
 * <p>
 * This annotation forces Jump to treat the field as a <code>Scalar</code> type even if class itself will be marked as <code>JumpRoot</code>
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = true)
public @interface JumpComplex {
}
