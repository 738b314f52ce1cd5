/*
 * Writes a boolean field as one byte, 1 for true and 0 for false, and reads it back so that any
 * non-zero byte gives true. Both directions refuse values or declared types that are not boolean.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpBoolean;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BufferUnderflowException;

/**
 * It's a boolean data marshaller
 *
 */
@TypeMarshaller.SupportedTypes(JumpBoolean.class)
public class BooleanMarshaller implements TypeMarshaller {
    
    @Override
    public void marshall(Field field, Object value, MarshallingContext context) 
            throws JumpException {
        
        // The runtime value is checked, so a null value also fails here.
        if (!(value instanceof Boolean)) {
            throw new JumpException(String.format("Field '%s' of class '%s' must have boolean "
                + "type", field.getName(), field.getDeclaringClass().getName()));
        }
        context.getBuffer().push(((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0);
        
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, 
            MarshallingContext context) throws JumpException, BufferUnderflowException {
        
        // The declared type is checked because no value exists yet when reading.
        if (type != Boolean.class && type != boolean.class) {
            throw new JumpException(String.format("Field '%s' of class '%s' must have boolean "
                + "type", field.getName(), field.getDeclaringClass().getName()));
        }
        // One byte is consumed, and any value other than 0, not just 1, becomes true.
        return context.getBuffer().popByte() != 0;
        
    }
    
}
