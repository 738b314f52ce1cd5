/*
 * Handles JumpComplex fields by handing them to the structure marshaller registered for a class,
 * so nested objects are encoded with their own field-by-field layout inside the enclosing one.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BufferUnderflowException;

@TypeMarshaller.SupportedTypes({JumpComplex.class})
public class ComplexTypeMarshaller implements TypeMarshaller {

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
        // Looked up by the value's runtime class, so a subclass instance is written with its own
        // structure layout rather than the field's declared type.
        TypeMarshaller marshaller = context.getMarshaller().getStructureMarshaller(value.getClass());
        if (marshaller == null) {
            throw new JumpException(String.format("Structure marshaller not found for class '%s'", value.getClass().getName()));
        }
        marshaller.marshall(field, value, context);
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws JumpException, BufferUnderflowException {
        // On reading no instance exists yet, so the requested type picks the structure, and the
        // parent object is passed through unchanged.
        TypeMarshaller marshaller = context.getMarshaller().getStructureMarshaller(type);
        if (marshaller == null) {
            throw new JumpException(String.format("Structure marshaller not found for class '%s'", type.getName()));
        }
        return marshaller.unmarshall(field, type, parentObject, context);
    }
}
