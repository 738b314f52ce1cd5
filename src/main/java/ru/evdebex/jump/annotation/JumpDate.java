package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Indicates that annotated field is <code>java.util.{@link java.util.Date Date}</code>
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = true)
public @interface JumpDate {
    /**
     * @see Type
     */
    Type type() default Type.SHORT;

    /**
     * @see java.util.TimeZone
     * @return String value of timeZone
     */
    String timeZone() default "";

    /**
     * Handle month as first two bytes
     */
    boolean monthFirst() default false;

    /**
     * Date type enumeration.
     */
    public enum Type {
        /**
         * Seconds (as java standard)
         */
        SHORT,
        /**
         * Milliseconds
         */
        INT,
        /**
         * Seconds BCD contained in 3 bytes: YYMMDD
         */
        SHORT_BCD,
        /**
         * Seconds BCD contained in 6 bytes: HHmmssYYMMDD
         */
        LONG_BCD,
        /**
         * Seconds BCD contained in 7 bytes: YYYYMMDDHHmmss
         */
        FULL_BCD,
        /**
         * Seconds BCD contained in 4 bytes: YYYYMMDD
         */
        FULL_BCD_YMD
    }
}
