/*
 * Writes and reads whole numbers whose wire width is set by JumpByte, JumpShort, JumpInteger or
 * JumpLong on the field. JumpUnsigned makes the value unsigned, and JumpByteOrder sets the byte
 * order, little-endian by default. Writing widens any boxed integer to long, checks it against the
 * chosen width and signedness, and pushes it. Reading pops that width, holds it as a long and
 * narrows it to the requested Java type. The annotation, not the Java type, decides the byte
 * count, so a Long field tagged JumpByte takes one byte.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpLong;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpUnsigned;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

@TypeMarshaller.SupportedTypes({JumpLong.class, JumpInteger.class, JumpShort.class, JumpByte.class})
public class GeneralIntMarshaller implements TypeMarshaller {

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
        ByteOrder order = (field.isAnnotationPresent(JumpByteOrder.class)) ?
                (field.getAnnotation(JumpByteOrder.class).littleEndian()) ?
                        ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker packer = new BinaryPacker(context.getBuffer(), order);
        // Width annotations are tested in the order byte, short, integer, long in both directions,
        // so if several are present the first in that order wins.
        boolean unsigned = field.isAnnotationPresent(JumpUnsigned.class);
        // Widening to long lets one set of range checks serve every boxed type; sign is kept, so
        // Byte -1 becomes -1L.
        long longValue = getLongValue(value);
        if (field.isAnnotationPresent(JumpByte.class)) {
            // The unsigned byte branch accepts up to 255, so 200 is written as 0xC8, while the
            // signed branch rejects 200 because signed bytes stop at 127.
            if (unsigned) {
                if (longValue > 0xffl) {
                    throw new JumpException(String.format("Value (%d) of field '%s' of class '%s' exceeds unsigned byte range",
                            longValue, field.getName(), field.getDeclaringClass().getName()));
                }
                packer.pushUnsignedByte((int) longValue);
            } else {
                if ((longValue > 0x7fl) || (longValue < -0x80l)) {
                    throw new JumpException(String.format("Value (%d) of field '%s' of class '%s' exceeds signed byte range",
                            longValue, field.getName(), field.getDeclaringClass().getName()));
                }
                // A signed byte is pushed straight onto the buffer, since byte order has no effect
                // on a single byte.
                context.getBuffer().push((byte) longValue);
            }
        } else if (field.isAnnotationPresent(JumpShort.class)) {
            if (unsigned) {
                if (longValue > 0xffffl) {
                    throw new JumpException(String.format("Value (%d) of field '%s' of class '%s' exceeds unsigned short range",
                            longValue, field.getName(), field.getDeclaringClass().getName()));
                }
                packer.pushUnsignedShort((int) longValue);
            } else {
                if ((longValue > 0x7fffl) || (longValue < -0x8000l)) {
                    throw new JumpException(String.format("Value (%d) of field '%s' of class '%s' exceeds signed short range",
                            longValue, field.getName(), field.getDeclaringClass().getName()));
                }
                packer.pushShort((short) longValue);
            }
        } else if (field.isAnnotationPresent(JumpInteger.class)) {
            if (unsigned) {
                // The l suffix matters: as an int literal 0xffffffff would be -1. The value is
                // passed as a long because unsigned ints above 2^31-1 don't fit in an int.
                if (longValue > 0xffffffffl) {
                    throw new JumpException(String.format("Value (%d) of field '%s' of class '%s' exceeds unsigned integer range",
                            longValue, field.getName(), field.getDeclaringClass().getName()));
                }
                packer.pushUnsignedInt(longValue);
            } else {
                if ((longValue > 0x7fffffffl) || (longValue < -0x80000000l)) {
                    throw new JumpException(String.format("Value (%d) of field '%s' of class '%s' exceeds signed integer range",
                            longValue, field.getName(), field.getDeclaringClass().getName()));
                }
                packer.pushInt((int) longValue);
            }
        } else if (field.isAnnotationPresent(JumpLong.class)) {
            // A long fills all eight bytes, so no range check applies.
            packer.pushLong(longValue);
        } else {
            throw new JumpException("Field type must be specified for field " + field);
        }
    }

    // Only the four boxed integer types are accepted; anything else, such as a Double, is an
    // error.
    private long getLongValue(Object value) throws JumpException {
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof Short) {
            return ((Short) value).longValue();
        } else if (value instanceof Byte) {
            return ((Byte) value).longValue();
        } else {
            throw new JumpException("Incompatible field type: " + value.getClass());
        }
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws JumpException, BufferUnderflowException {
        ByteOrder order = (field.isAnnotationPresent(JumpByteOrder.class)) ?
                (field.getAnnotation(JumpByteOrder.class).littleEndian()) ?
                        ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker unpacker = new BinaryPacker(context.getBuffer(), order);
        boolean unsigned = field.isAnnotationPresent(JumpUnsigned.class);
        long longValue = 0;
        // Must mirror the annotation tests in marshall, so that the same width and signedness are
        // read back that were written.
        if (field.isAnnotationPresent(JumpByte.class)) {
            if (unsigned) {
                longValue = unpacker.popUnsignedByte();
            } else {
                longValue = unpacker.popByte();
            }
        } else if (field.isAnnotationPresent(JumpShort.class)) {
            if (unsigned) {
                longValue = unpacker.popUnsignedShort();
            } else {
                longValue = unpacker.popShort();
            }
        } else if (field.isAnnotationPresent(JumpInteger.class)) {
            if (unsigned) {
                longValue = unpacker.popUnsignedInt();
            } else {
                longValue = unpacker.popInt();
            }
        } else if (field.isAnnotationPresent(JumpLong.class)) {
            longValue = unpacker.popLong();
        } else {
            throw new JumpException("Field type must be specified for field " + field);
        }
        // The cast keeps only the low bits of the value read: an unsigned byte 200 read into a
        // byte field becomes -56, but into an int field it stays 200. The requested type must be
        // one of the four integer types, boxed or primitive.
        if (type == Byte.class || type == byte.class) {
            return (byte) longValue;
        } else if (type == Short.class || type == short.class) {
            return (short) longValue;
        } else if (type == Integer.class || type == int.class) {
            return (int) longValue;
        } else if (type == Long.class || type == long.class) {
            return longValue;
        } else {
            throw new JumpException(String.format("Incorrect integer field type of field '%s' of class '%s'", field.getName(), field.getDeclaringClass().getName()));
        }
    }

}
