/*
 * Declares a runtime-visible, scalar-marked field annotation that carries a timestamp field's
 * encoding type and an optional time-zone name.
 */
package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
@JumpType(scalar = true)
public @interface JumpTimestamp {
    // Unlike JumpTime's precision, type defaults to SECONDS, so the annotation can be used without
    // any attributes.
    enum Type {
        SECONDS, MILLISECONDS, BCD_LONG
    }

    /**
     * @see Type
     */
    Type type() default Type.SECONDS;

    /**
     * @see java.util.TimeZone
     * @return String value of timeZone
     */
    String timeZone() default "";
}
