/*
 * Encodes String fields as bytes in the charset named by the field's JumpString annotation and
 * decodes them back. Length handling goes to the inherited byte-array helpers, which receive the
 * annotation's dataLength and maxSize. Writing and reading must use the same annotation settings
 * for the bytes to round-trip.
 */
package ru.evdebex.jump.binding.impl.types;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

@TypeMarshaller.SupportedTypes({JumpString.class})
public class StringMarshaller extends BinaryMarshaller {

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
        // Null is rejected, with the field and class named, before any bytes reach the buffer.
        if (value == null) {
            throw new JumpException(String.format("String is NULL in field '%s' of class '%s'", field.getName(),
                    field.getDeclaringClass().getName()));
        }

        if (!(value instanceof String)) {
            throw new JumpException(String.format("Field '%s' of class '%s' has not a string type", field.getName(),
                    field.getDeclaringClass().getName()));
        }

        String encoding = field.getAnnotation(JumpString.class).encoding();
        try {
            FifoBuffer buffer = context.getBuffer();
            DataLength dataLength = field.getAnnotation(JumpString.class).dataLength();
            // The charset is applied before the helper sees the data, so the helper receives
            // encoded bytes rather than characters.
            writeByteArray(field, ((String)value).getBytes(encoding), buffer, dataLength,
                    field.getAnnotation(JumpString.class).maxSize(), 32);
        } catch (UnsupportedEncodingException e) {
            throw new JumpException("Unknown charset: " + encoding, e);
        }
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws
            JumpException, BufferUnderflowException {
        // Only fields declared exactly as String are accepted, so a field typed as a supertype
        // such as Object is rejected.
        if (type != String.class) {
            throw new JumpException(String.format("Field '%s' of class '%s' has not a string type", field.getName(),
                    field.getDeclaringClass().getName()));
        }

        try {
            DataLength dataLength = field.getAnnotation(JumpString.class).dataLength();

            // The bytes are decoded with the same charset name that was used when writing.
            return new String(readBytes(field, context.getBuffer(), dataLength,
                    field.getAnnotation(JumpString.class).maxSize()),
                    field.getAnnotation(JumpString.class).encoding());
        } catch (UnsupportedEncodingException e) {
            throw new JumpException("Unknown string encoding: " + field.getAnnotation(JumpString.class).encoding());
        }
    }
}
