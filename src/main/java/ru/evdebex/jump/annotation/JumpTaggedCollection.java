package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Used for variable Jumpable object with fixed sizeable class set.
 */

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = false)
public @interface JumpTaggedCollection {
    /**
     * Can be one of List,Set
     */
    Class<?> clazz();

    /**
     * Size (in bytes) of tag field
     */
    int tagSize() default 1;

    /**
     * Set of selecting possible classes
     */
    Class<?>[] classes();

    /**
     * Class of tag number
     */
    Class<? extends Number> tagClass() default Integer.class;

    /**
     * Default class for using if class from {@code classes} not found
     */
    Class<?> defaultClass() default Void.class;
}
