/*
 * Service contract that decides whether a reflected field of a structure is written or read under
 * a MarshallingContext. Each implementation also reports a priority number.
 */
package ru.evdebex.jump.binding.spi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.buffer.BufferUnderflowException;

public interface FieldPresencer {
    /**
     * Kept at run time so the listed condition classes can be read by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface SupportedConditions {
        Class<?>[] value();
    }

    public boolean needToBeMarshalled(Field field, Object structure, MarshallingContext context) throws JumpException;
    /**
     * Unlike the marshalling check, this check may throw BufferUnderflowException.
     */
    public boolean needToBeUnmarshalled(Field field, Object structure, MarshallingContext context) throws JumpException, BufferUnderflowException;
    public int getPriorityOrder();
}
