package ru.evdebex.jump.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ru.evdebex.jump.binding.spi.JumpType;

/**
 * Marks a field that holds a collection of items. Unlike the scalar field annotations, its
 * JumpType has scalar = false.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@JumpType(scalar = false)
public @interface JumpCollection {
    
    /**
     * Collection sizing (one, two byte etc.)
     */
    DataLength sizing() default DataLength.INFINITE;

    /**
     * Environment class. If clazz is not specified, default type is {@code ArrayList<itemClass>}
     */
    Class<?> clazz() default Object.class;

    /**
     * Item class. Prefer specify it than {@code clazz}.
     */
    Class<?> itemClazz() default Object.class;

    /**
     * Preferable maximum size of {@code Collection}
     */
    int maxSize() default Integer.MAX_VALUE;
}
