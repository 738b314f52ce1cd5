/*
 * Encodes a whole-number field as binary coded decimal of the width its JumpBCD annotation gives,
 * and decodes it back. Both directions round an odd nibble count up to even so that the digits
 * fill whole bytes. They then check that the Java type can hold that many digits and hand the work
 * to BinaryPacker over the context buffer, passing half the nibbles as the byte count. Marshalling
 * also rejects values with more digits than the nibbles allow, and unmarshalling narrows the
 * decoded long back to the field's declared type.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

/**
 * It's a binary coded decimal data marshaller. The field can be a decimal (byte, short, int or 
 * long).
 *
 */
@TypeMarshaller.SupportedTypes(JumpBCD.class)
public class BCDMarshaller implements TypeMarshaller {
    
    @Override
    public void marshall(Field field, Object value, MarshallingContext context) 
            throws JumpException {
        
        BinaryPacker packer = new BinaryPacker(context.getBuffer());
        // Each byte holds two decimal digits, so an odd count such as 5 is rounded to 6, which
        // gives 3 bytes and values up to 999999.
        int nibbles = field.getAnnotation(JumpBCD.class).nibbles();
        if (nibbles % 2 == 1) {
            nibbles++;
        }
        // The value is converted to a long once here because that is what the packer takes; the
        // type checks below only decide whether the field is wide enough.
        long longValue = ((Number) value).longValue();
        // After rounding, the limits are 2 nibbles for byte, 4 for short, 8 for int and 16 for
        // long. Any other boxed type is refused.
        if (value.getClass() == Byte.class || value.getClass() == byte.class) {
            if (nibbles > 2) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", value.getClass(), field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else if (value.getClass() == Short.class || value.getClass() == short.class) {
            if (nibbles > 4) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", value.getClass(), field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else if (value.getClass() == Integer.class || value.getClass() == int.class) {
            if (nibbles > 8) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", value.getClass(), field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else if (value.getClass() == Long.class || value.getClass() == long.class) {
            if (nibbles > 16) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", value.getClass(), field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else {
            throw new JumpException(String.format("Unsupported type (%s) of field '%s' of class "
                + "'%s' for BCD values", value.getClass(), field.getName(), 
                    field.getDeclaringClass().getName()));
        }
        // The largest value that fits is 10^nibbles - 1, for example 9999 for 4 nibbles.
        // Math.round turns the double from Math.pow back into an exact long before the
        // subtraction.
        if (longValue > Math.round(Math.pow(10, nibbles)) - 1) {
            throw new JumpException(String.format("Value %d of field '%s' of class '%s' exceeds %d "
                + "BCD nibbles", longValue, field.getName(), field.getDeclaringClass().getName(), 
                    nibbles));
        }
        // nibbles is even at this point, so half of it is the exact number of bytes written.
        packer.pushBcd(longValue, nibbles / 2);
        
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, 
            MarshallingContext context) throws JumpException, BufferUnderflowException {
        
        // This is rounded up to even the same way as in marshall, so both sides agree on the byte
        // count.
        int nibbles = field.getAnnotation(JumpBCD.class).nibbles();
        if (nibbles % 2 == 1) {
            nibbles++;
        }
        // The width check mirrors marshall but tests the declared type, because no value exists
        // yet.
        if (type == Byte.class || type == byte.class) {
            if (nibbles > 2) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", type, field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else if (type == Short.class || type == short.class) {
            if (nibbles > 4) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", type, field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else if (type == Integer.class || type == int.class) {
            if (nibbles > 8) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", type, field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else if (type == Long.class || type == long.class) {
            if (nibbles > 16) {
                throw new JumpException(String.format("Type (%s) of field '%s' of class '%s' "
                    + "not enough for %d nibbles", type, field.getName(), 
                        field.getDeclaringClass().getName(), nibbles));
            }
        } else {
            throw new JumpException(String.format("Unsupported type (%s) of field '%s' of class "
                + "'%s' for BCD values", type, field.getName(), 
                    field.getDeclaringClass().getName()));
        }
        BinaryPacker unpacker = new BinaryPacker(context.getBuffer());

        // This reads nibbles / 2 bytes from the buffer and returns their decimal digits as one
        // long.
        long bcdValue = unpacker.popBcd(nibbles / 2);
        // The earlier width check keeps each cast lossless: a byte gets at most 99, a short 9999
        // and an int 99999999, all within range.
        if (type == Byte.class || type == byte.class) {
            return (byte) bcdValue;
        } else if (type == Short.class || type == short.class) {
            return (short) bcdValue;
        } else if (type == Integer.class || type == int.class) {
            return (int) bcdValue;
        } else if (type == Long.class || type == long.class) {
            return bcdValue;
        }
        return null;
    }
    
}
