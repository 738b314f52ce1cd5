/*
 * Converts float and double field values to and from their IEEE 754 bit patterns, writing them
 * through a BinaryPacker wrapped around the context's buffer. The field's annotation picks the
 * wire width: JumpFloat means 4 bytes via pushInt/popInt, and JumpDouble means 8 bytes via
 * pushLong/popLong, with either Java type converted to that width. Byte order comes from
 * JumpByteOrder and defaults to little-endian, and both directions must resolve it the same way
 * for the bytes to round-trip.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpDouble;
import ru.evdebex.jump.annotation.JumpFloat;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

@TypeMarshaller.SupportedTypes({JumpFloat.class, JumpDouble.class})
public class GeneralRealMarshaller implements TypeMarshaller {

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
        // Without JumpByteOrder, little-endian is used, so 1.0f, whose bits are 0x3F800000, goes
        // out as 00 00 80 3F.
        ByteOrder order = (field.isAnnotationPresent(JumpByteOrder.class) ?
                (field.getAnnotation(JumpByteOrder.class).littleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN) :
                ByteOrder.LITTLE_ENDIAN);

        BinaryPacker packer = new BinaryPacker(context.getBuffer(), order);

        if (field.isAnnotationPresent(JumpFloat.class)) {
            if (value instanceof Float) {
                packer.pushInt(Float.floatToIntBits((Float)value));
            } else if (value instanceof Double) {
                // A Double in a JumpFloat field is narrowed to float first, so any precision
                // beyond float is lost on the wire.
                packer.pushInt(Float.floatToIntBits(((Double)value).floatValue()));
            } else {
                throw new JumpException("Incompatible float type: " + value.getClass());
            }
        } else if (field.isAnnotationPresent(JumpDouble.class)) {
            if (value instanceof Double) {
                packer.pushLong(Double.doubleToLongBits((Double) value));
            } else if(value instanceof Float) {
                // A Float in a JumpDouble field is widened to double before its 64-bit pattern is
                // taken, so the value is kept exactly.
                packer.pushLong(Double.doubleToLongBits(((Float)value).floatValue()));
            } else {
                throw new JumpException("Incompatible double type: " + value.getClass());
            }
        }
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws
            JumpException, BufferUnderflowException {
        ByteOrder order = (field.isAnnotationPresent(JumpByteOrder.class) ?
                (field.getAnnotation(JumpByteOrder.class).littleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN) :
                ByteOrder.LITTLE_ENDIAN);
        BinaryPacker unpacker = new BinaryPacker(context.getBuffer(), order);

        if (field.isAnnotationPresent(JumpFloat.class)) {
            // Reads exactly four bytes, then boxes or widens the result to match the declared
            // field type.
            float res = Float.intBitsToFloat(unpacker.popInt());

            if (type == float.class || type == Float.class) {
                return res;
            } else if (type == double.class || type == Double.class) {
                return (double)res;
            } else {
                throw new JumpException(String.format("Field '%s' of class '%s' has incompatible type", field.getName(),
                        field.getDeclaringClass().getName()));
            }
        } else if (field.isAnnotationPresent(JumpDouble.class)) {
            double res = Double.longBitsToDouble(unpacker.popLong());

            if (type == float.class || type == Float.class) {
                return (float)res;
            } else if (type == double.class || type == Double.class) {
                return res;
            } else {
                throw new JumpException(String.format("Field '%s' of class '%s' has incompatible type", field.getName(),
                        field.getDeclaringClass().getName()));
            }
        }
        // Reached only when the field carries neither JumpFloat nor JumpDouble.
        throw new JumpException();
    }
}
