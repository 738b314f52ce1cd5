package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Used for variable Jumpable object with fixed class set.
 * <p>
 * In TLV structures Tag ID indicates class of annotated object. In other words, tag value determines class. Representative value of annotated object tag ID keep in {@code fieldName} annotation
 * parameter. So for non-abstract classes need explicitly specify tag ID on annotation.
 * <p>
 * If {@code JumpTaggedAbstract} marks abstract class then {@code defaultClass} would be used to determine unknown value of tag ID.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = false)
public @interface JumpTaggedAbstract {
    /**
     * Should be used to determine instance of target object.
     * <p>
     * Class should marked by {@link JumpTag} annotation
     */
    Class<?>[] classes();

    /**
     * Used when class, marked by this annotation, is abstract and tag ID found in data is unknown.
     * <p>
     * Class should marked by {@link JumpTag} annotation
     */
    Class<?> defaultClass();

    /**
     * Name of field, containing representative value of annotated object class
     */
    String fieldName();
}
