package ru.evdebex.jump.binding.spi;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.buffer.BufferUnderflowException;

/**
 * Interface used to marshall/unmarshall custom types.
 */
public interface TypeMarshaller {
    /**
     * Names the annotation types a marshaller handles; runtime retention lets them be read by
     * reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface SupportedTypes {
        Class<? extends Annotation>[] value();
    }
    /**
     * Write <code>fieldValue</code> to MarshallingContext
     * @param field type description
     * @param fieldValue value to marshall
     * @param ctx marshalling context
     * @throws JumpException
     */
    public void marshall(Field field, Object fieldValue, MarshallingContext ctx) throws JumpException;

    /**
     * Read value from buffer specified in <code>ctx</code>
     * @param field type description
     * @param javaType java type of the value
     * @param parentObject object that holds the field, may be null
     * @param ctx marshalling context
     * @return object read
     * @throws JumpException
     * @throws BufferUnderflowException
     */
    public Object unmarshall(Field field, Class<?> javaType, Object parentObject, MarshallingContext ctx)  throws JumpException, BufferUnderflowException;
}
