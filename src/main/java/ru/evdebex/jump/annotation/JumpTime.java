/*
 * Declares a runtime-visible, scalar-marked field annotation that carries a time field's precision
 * and an optional time-zone name.
 */
package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@JumpType(scalar = true)
public @interface JumpTime {
    /**
     * Precision has no default, so every use of the annotation must name one of these constants.
     */
    public enum Type {
        SECONDS, MILLISECONDS, BCD;
    }

    /**
     * @see Type
     */
    Type precision();

    /**
     * @see java.util.TimeZone
     * @return String value of timeZone
     */
    String timeZone() default "";
}
