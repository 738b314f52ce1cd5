/*
 * Packs the boolean fields of a bitmap object into a fixed number of bytes and unpacks them into a
 * new instance. The size in bytes comes from JumpBitmap on the holding field, and each boolean
 * field of the bitmap class marked with JumpBitmap.Bit gives its bit index. Bits are counted from
 * the most significant bit of the first byte of an internal array. JumpByteOrder, or little-endian
 * when it is absent, decides whether that array goes to and from the buffer in index order or
 * reversed.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpBitmap;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

/**
 * It's bitmap marshaller. Every field of the bitmap class marked with JumpBitmap.Bit annotation 
 * signs one bit of bitmap. Boolean type of the field indicates if corresponding bit of bitmap is 
 * in positive state (1) or in negative state (0)
 *
 */
@TypeMarshaller.SupportedTypes(JumpBitmap.class)
public class BitmapMarshaller implements TypeMarshaller {

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) 
            throws JumpException {
        
        // A size of 2 gives 16 bits, numbered 0 to 15.
        int bits = field.getAnnotation(JumpBitmap.class).size() * 8;
        // Each array element holds one byte as an unsigned value from 0 to 255 for
        // pushUnsignedByte.
        short[] buf = new short[field.getAnnotation(JumpBitmap.class).size()];
        
        // Public fields include inherited ones and declared fields include private ones. The set
        // drops fields returned by both lookups, so no bit is handled twice.
        Set<Field> fields = new HashSet<>();
        fields.addAll(Arrays.asList(value.getClass().getFields()));
        fields.addAll(Arrays.asList(value.getClass().getDeclaredFields()));
        for (Field bitField : fields) {
            if (bitField.isAnnotationPresent(JumpBitmap.Bit.class)) {
                if (bitField.getType() != Boolean.class && bitField.getType() != boolean.class) {
                    throw new JumpException(String.format("Bit '%s' of field '%s' of class '%s' is "
                        + "not a boolean", bitField.getName(), field.getName(), 
                            bitField.getDeclaringClass().getName()));
                }
                // An index outside 0..bits-1 is rejected here, before it can address a byte
                // outside the array.
                int bit = bitField.getAnnotation(JumpBitmap.Bit.class).value();
                if (bit < 0 || bit >= bits) {
                    throw new JumpException(String.format("No such bit (%d) of '%s' of field '%s' "
                        + "of class '%s'", bit, bitField.getName(), field.getName(), 
                            bitField.getDeclaringClass().getName()));
                }
                Object bitValue = MarshallerImpl.getValue(bitField, value);
                // Only true bits are set and the rest stay 0. Bit 0 is 0x80 of byte 0, and bit 9
                // is 0x40 of byte 1 (9 / 8 = 1, 7 - 9 % 8 = 6).
                if ((Boolean) bitValue) {
                    buf[bit / 8] |= (1 << (7 - (bit % 8)));
                }
            }
        }
        // Without JumpByteOrder, the bytes are written in array order.
        ByteOrder order = field.isAnnotationPresent(JumpByteOrder.class)
                ? field.getAnnotation(JumpByteOrder.class).littleEndian()
                    ? ByteOrder.LITTLE_ENDIAN
                    : ByteOrder.BIG_ENDIAN
                : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker packer = new BinaryPacker(context.getBuffer(), order);
        if (order == ByteOrder.LITTLE_ENDIAN) {
            for (int i = 0; i < bits / 8; i++) {
                packer.pushUnsignedByte(buf[i]);
            }
        } else {
            // Big-endian writes the last array byte first, so for a 2-byte bitmap byte 1 goes out
            // before byte 0.
            for (int i = bits / 8 - 1; i >= 0 ; i--) {
                packer.pushUnsignedByte(buf[i]);
            }
        }
        
    }
    
    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, 
            MarshallingContext context) throws JumpException, BufferUnderflowException {
        
        // The byte order rule is the same as in marshall. The packer itself is little-endian
        // because bytes are read one at a time and placed by index.
        ByteOrder order = field.isAnnotationPresent(JumpByteOrder.class)
                ? field.getAnnotation(JumpByteOrder.class).littleEndian()
                    ? ByteOrder.LITTLE_ENDIAN
                    : ByteOrder.BIG_ENDIAN
                : ByteOrder.LITTLE_ENDIAN;
        BinaryPacker unpacker = new BinaryPacker(context.getBuffer(), ByteOrder.LITTLE_ENDIAN);
        int bits = field.getAnnotation(JumpBitmap.class).size() * 8;
        short[] buf = new short[field.getAnnotation(JumpBitmap.class).size()];
        if (order == ByteOrder.LITTLE_ENDIAN) {
            for (int i = 0; i < bits / 8; i++) {
                buf[i] = (short) unpacker.popUnsignedByte();
            }
        } else {
            // Reversed filling undoes the reversed writing in marshall, so bit indexes map to the
            // same array bytes in both directions.
            for (int i = bits / 8 - 1; i >= 0 ; i--) {
                buf[i] = (short) unpacker.popUnsignedByte();
            }
        }
        Object result;
        try {
            // The bitmap class needs an accessible no-argument constructor. Any failure to create
            // an instance is wrapped in JumpException.
            result = type.newInstance();
        } catch (Exception e) {
            throw new JumpException(String.format("Cannot create instance of bitmap class '%s'", 
                type.getName()), e);
        }
        // These fields are collected the same way as in marshall, so both directions see the same
        // set of bits.
        Set<Field> fields = new HashSet<>();
        fields.addAll(Arrays.asList(result.getClass().getFields()));
        fields.addAll(Arrays.asList(result.getClass().getDeclaredFields()));
        for (Field bitField : fields) {
            if (bitField.isAnnotationPresent(JumpBitmap.Bit.class)) {
                if (bitField.getType() != Boolean.class && bitField.getType() != boolean.class) {
                    throw new JumpException(String.format("Bit '%s' of field '%s' of class '%s' is "
                        + "not a boolean", bitField.getName(), field.getName(), 
                            bitField.getDeclaringClass().getName()));
                }
                int bit = bitField.getAnnotation(JumpBitmap.Bit.class).value();
                if (bit < 0 || bit >= bits) {
                    throw new JumpException(String.format("No such bit (%d) of '%s' of field '%s' "
                        + "of class '%s'", bit, bitField.getName(), field.getName(), 
                            bitField.getDeclaringClass().getName()));
                }
                // The same position rule as in marshall is used, so marshall followed by
                // unmarshall restores every marked bit. Unmarked fields keep the values the
                // constructor gave them.
                boolean bitValue = (buf[bit / 8] & (1 << (7 - (bit % 8)))) != 0;
                MarshallerImpl.setValue(bitField, result, bitValue);
            }
        }
        return result;
        
    }
    
}
