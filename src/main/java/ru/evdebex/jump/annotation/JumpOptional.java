package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that JumpBinary or JumpString field has dynamic length.
 * <p>
 * {@code JumpOptional} field will be interpreted as constant length data field when {@code FIXED_LENGTH} specified. In other case length value interpreted as dynamic.
 * <p>
 * Fields marked by {@code JumpOptional} may skip data of other subsequent fields. Thus you should put all {@code JumpOptional} field in the end of your class definition.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JumpOptional {
}
