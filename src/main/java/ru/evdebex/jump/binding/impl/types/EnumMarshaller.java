/*
 * Encodes enum constants as a number taken from the JumpEnum.Ordinal annotation on each constant,
 * not from Java's declaration order, so reordering constants leaves the wire value unchanged. The
 * width comes from JumpEnum.dataSize(), and the byte order comes from JumpByteOrder, little-endian
 * by default. getOrdinal maps a constant to its number through the public field of the same name.
 * getConstant maps a number back by scanning the enum's public fields.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

@TypeMarshaller.SupportedTypes({JumpEnum.class})
public class EnumMarshaller implements TypeMarshaller {

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
        if (!(value instanceof Enum)) {
            throw new JumpException(String.format("Class '%s' must be enum", value.getClass()));
        }
        // Without JumpByteOrder the value is little-endian; with it, littleEndian() picks the
        // order.
        ByteOrder order = (field.isAnnotationPresent(JumpByteOrder.class)) ?
                (field.getAnnotation(JumpByteOrder.class).littleEndian()) ?
                        ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker packer = new BinaryPacker(context.getBuffer(), order);
        int ordinal = getOrdinal(value);
        // TINY takes one byte and SMALL two, so ordinals above 255 or 65535 are rejected rather
        // than cut short; LARGE writes a four-byte int with no check.
        switch (field.getAnnotation(JumpEnum.class).dataSize()) {
            case TINY:
                if (ordinal > 255) {
                    throw new JumpException(String.format("Ordinal (%d) for enum '%s' exceeds TINY size", ordinal, value.getClass().getName()));
                }
                packer.pushUnsignedByte(ordinal);
                break;
            case SMALL:
                if (ordinal > 65535) {
                    throw new JumpException(String.format("Ordinal (%d) for enum '%s' exceeds SHORT size", ordinal, value.getClass().getName()));
                }
                packer.pushUnsignedShort(ordinal);
                break;
            case LARGE:
                packer.pushInt(ordinal);
                break;
        }
    }

    // Enum constants are public static fields named after the constant, so getFields finds the one
    // matching name() and returns its Ordinal value; a matching constant without that annotation
    // is an error.
    public static int getOrdinal(Object value) throws JumpException {
        for (Field f : value.getClass().getFields()) {
            if (f.getName().equals(((Enum)value).name())) {
                if (f.isAnnotationPresent(JumpEnum.Ordinal.class)) {
                    return f.getAnnotation(JumpEnum.Ordinal.class).value();
                } else {
                    throw new JumpException(String.format("Enum constant '%s' of enum '%s' not annotated with JumpEnum.Ordinal", value, value.getClass().getName()));
                }
            }
        }
        return 0;
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws JumpException, BufferUnderflowException {
        if (!type.isEnum()) {
            throw new JumpException(String.format("Class '%s' is not enum", field.getType()));
        }
        ByteOrder order = (field.isAnnotationPresent(JumpByteOrder.class)) ?
                (field.getAnnotation(JumpByteOrder.class).littleEndian()) ?
                        ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker unpacker = new BinaryPacker(context.getBuffer(), order);
        int ordinal = 0;
        // The read width must match the dataSize used when writing, otherwise the following fields
        // in the buffer are read from the wrong offset.
        switch (field.getAnnotation(JumpEnum.class).dataSize()) {
            case TINY:
                ordinal = unpacker.popUnsignedByte();
                break;
            case SMALL:
                ordinal = unpacker.popUnsignedShort();
                break;
            case LARGE:
                ordinal = unpacker.popInt();
                break;
            default:
                throw new JumpException();
        }
        return getConstant(type, ordinal);
    }

    // Returns the constant whose Ordinal value equals the number read; f.get(null) works because
    // enum constants are static. Every public field visited before the match must carry the
    // annotation, and a number with no matching constant raises an error.
    private Object getConstant(Class<?> clazz, int ordinal) throws JumpException {
        for (Field f : clazz.getFields()) {
            if (!f.isAnnotationPresent(JumpEnum.Ordinal.class)) {
                throw new JumpException(String.format("Enum constant '%s' of enum '%s' not annotated with JumpEnum.Ordinal",
                        f.getName(), clazz.getName()));
            }
            if (f.getAnnotation(JumpEnum.Ordinal.class).value() == ordinal) {
                try {
                    return f.get(null);
                } catch (Exception e) {
                    throw new JumpException(e.getMessage(), e);
                }
            }
        }
        throw new JumpException(String.format("Enum constant with ordinal %d not found in class '%s'", ordinal, clazz.getName()));
    }
}
