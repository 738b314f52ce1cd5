package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * JumpTag may be used in two cases:
 * <ol>
 * <li>JumpTag should be used when annotated class is a JumpTagged subclass
 * <li>JumpTag have place when annotated class is a TaggedCollection or TaggedAbstract member
 * </ol>
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = false)
public @interface JumpTag {
    // Tag number that identifies the annotated class or field within tagged data.
    int value();
}
