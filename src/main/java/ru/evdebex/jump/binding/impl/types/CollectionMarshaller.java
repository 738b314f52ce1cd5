/*
 * Writes and reads repeated fields (Java arrays or Collections) marked with JumpCollection as a
 * count prefix followed by each item in turn. The codec for the items is found by
 * getScalarMarshaller from the field's other annotations. Each item is handed the same Field, so
 * the item codec reads those same annotations for width or byte order. marshall caps the count at
 * maxSize and writeArraySize encodes it in the format chosen by sizing(). unmarshall decodes the
 * same formats from the context's shared buffer, so the prefix must sit directly before the items
 * it counts.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

@TypeMarshaller.SupportedTypes({JumpCollection.class})
public class CollectionMarshaller implements TypeMarshaller {

    @Override
    public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
        // The lookup uses all of the field's annotations, so the item encoding comes from whatever
        // scalar annotation sits next to JumpCollection; without one the field can't be written at
        // all.
        TypeMarshaller typeMarshaller = context.getMarshaller().getScalarMarshaller(field.getAnnotations());
        if (typeMarshaller == null) {
            throw new JumpException(String.format("Couldn't find suitable marshaller for collection '%s' of class '%s'",
                    field.getName(), field.getDeclaringClass().getName()));
        }
        JumpCollection jumpCollection = field.getAnnotation(JumpCollection.class);
        if (value.getClass().isArray()) {
            // Items beyond maxSize are dropped: a 10-element array with maxSize 4 writes a prefix
            // of 4 and then elements 0 to 3, so prefix and item count always agree.
            int nSize = Math.min(Array.getLength(value), jumpCollection.maxSize());
            writeArraySize(jumpCollection.sizing(), context.getBuffer(), nSize, field);
            for (int i = 0; i < nSize; i++) {
                // Array.get boxes primitive elements, so an int[] reaches the item marshaller as
                // Integer values.
                typeMarshaller.marshall(field, Array.get(value, i), context);
            }
        } else if (value instanceof Collection) {
            // The same cap applies to collections, counting in iteration order.
            int nSize = Math.min(((Collection) value).size(), jumpCollection.maxSize());
            writeArraySize(jumpCollection.sizing(), context.getBuffer(), nSize, field);
            // A general Collection has no index access, so the iteration is stopped by hand once
            // nSize items have been written, matching the prefix already pushed.
            int count = 0;
            for (Object item : (Collection) value) {
                if (count >= nSize) {
                    break;
                }
                typeMarshaller.marshall(field, item, context);
                count++;
            }
        } else {
            throw new JumpException(String.format("Field '%s' type of class '%s' must be java array or collection",
                    field.getName(), field.getDeclaringClass().getName()));
        }
    }


    // Writes len in the prefix format chosen by dataLength and rejects counts the format can't
    // hold. FIXED_LENGTH and INFINITE write nothing, because the reader takes the count from
    // maxSize or from the end of the buffer. unmarshall must decode each format with the same byte
    // layout used here.
    private void writeArraySize(DataLength dataLength, FifoBuffer buffer, int len, Field field) throws JumpException {
        if (dataLength == DataLength.ONE_BYTE_LENGTH) {
            if (len > 0xff) {
                throw new JumpException(String.format("Field '%s' of class '%s' has one byte length indicator byte actual length is %d bytes",
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            // One raw byte holds counts 0 to 255.
            buffer.push((byte) len);
        } else if (dataLength == DataLength.TWO_BYTES_LITTLE_ENDIAN_LENGTH) {
            if (len > 0xffff) {
                throw new JumpException(String.format("Field '%s' of class '%s' has two bytes length indicator byte actual length is %d bytes",
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            // Low byte first: a count of 300 (0x012C) is written as 0x2C 0x01, while the
            // big-endian branch below writes 0x01 0x2C.
            BinaryPacker.pushUnsignedShort(buffer, len, ByteOrder.LITTLE_ENDIAN);
        } else if (dataLength == DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH) {
            if (len > 0xffff) {
                throw new JumpException(String.format("Field '%s' of class '%s' has two bytes length indicator byte actual length is %d bytes",
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushUnsignedShort(buffer, len, ByteOrder.BIG_ENDIAN);
        } else if (dataLength == DataLength.ONE_BCD) {
            if (len > 99) {
                throw new JumpException(String.format("Field '%s' of class '%s' has two BCD nibbles length indicator byte actual length is %d bytes",
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            // BCD packs two decimal digits per byte, so one byte holds at most 99, two bytes 9999
            // and three bytes 999999; a count of 42 becomes one byte carrying the digits 4 and 2.
            BinaryPacker.pushBcd(buffer, len, 1);
        } else if (dataLength == DataLength.TWO_BCD) {
            if (len > 9999) {
                throw new JumpException(String.format("Field '%s' of class '%s' has four BCD nibbles length indicator byte actual length is %d bytes",
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushBcd(buffer, len, 2);
        } else if (dataLength == DataLength.THREE_BCD) {
            if (len > 999999) {
                throw new JumpException(String.format("Field '%s' of class '%s' has six BCD nibbles length indicator byte actual length is %d bytes",
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushBcd(buffer, len, 3);
        } else if (dataLength == DataLength.BERTLV) {
            // BER-TLV definite length: below 128 the count is a single byte; otherwise a byte 0x80
            // plus the number of length bytes that follow, then the count big-endian. For example
            // 200 becomes 0x81 0xC8 and 300 becomes 0x82 0x01 0x2C.
            if (len < 128) {
                buffer.push((byte) len);
            } else if (len < 256) {
                buffer.push((byte) 0x81);
                buffer.push((byte) len);
            } else if (len < 65536) {
                buffer.push((byte) 0x82);
                BinaryPacker.pushUnsignedShort(buffer, len, ByteOrder.BIG_ENDIAN);
            } else if (len < 16777216) {
                buffer.push((byte) 0x83);
                BinaryPacker.pushUnsigned(buffer, len, 3, ByteOrder.BIG_ENDIAN);
            } else {
                throw new JumpException(String.format("Field '%s' of class '%s' has too long binary values for BERTLV (%d bytes)",
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
        } else if (dataLength == DataLength.FOUR_BYTES_BIG_ENDIAN_LENGTH) {
            // No range check is needed here, since an int count is at most 2^31-1 and fits in four
            // unsigned bytes.
            BinaryPacker.pushUnsigned(buffer, len, 4, ByteOrder.BIG_ENDIAN);
        } else if (dataLength == DataLength.INFINITE || dataLength == DataLength.FIXED_LENGTH) {
            /*ignore*/
        } else {
            throw new JumpException(String.format("Field '%s' of class '%s' has unsupported length type coding: %s",
                    field.getName(), field.getDeclaringClass().getName(), dataLength));
        }
    }

    // Reads the count prefix, then that many items, and builds either an array of the field's
    // component type or a new collection instance filled in stream order.
    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws JumpException, BufferUnderflowException {
        JumpCollection jumpCollection = field.getAnnotation(JumpCollection.class);
        TypeMarshaller typeMarshaller = context.getMarshaller().getScalarMarshaller(field.getAnnotations());
        if (typeMarshaller == null) {
            throw new JumpException(String.format("Couldn't find suitable marshaller for collection '%s' of class '%s'",
                    field.getName(), field.getDeclaringClass().getName()));
        }
        FifoBuffer buffer = context.getBuffer();
        // -1 marks an unknown count. A sizing with no branch below, such as INFINITE, keeps it,
        // and the item loops then read until the buffer is empty.
        int len = -1;
        //read collection length
        if (jumpCollection.sizing() == DataLength.ONE_BYTE_LENGTH) {
            len = buffer.popByte();
        } else if (jumpCollection.sizing() == DataLength.TWO_BYTES_LITTLE_ENDIAN_LENGTH) {
            len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.LITTLE_ENDIAN);
        } else if (jumpCollection.sizing() == DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH) {
            len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);
        } else if (jumpCollection.sizing() == DataLength.ONE_BCD) {
            len = BinaryPacker.popBcdByte(buffer);
        } else if (jumpCollection.sizing() == DataLength.TWO_BCD) {
            len = BinaryPacker.popBcdShort(buffer);
        } else if (jumpCollection.sizing() == DataLength.THREE_BCD) {
            len = (int) BinaryPacker.popBcd(buffer, 3);
        } else if (jumpCollection.sizing() == DataLength.FIXED_LENGTH) {
            // No prefix is read: a fixed-length collection always holds exactly maxSize items.
            len = jumpCollection.maxSize();
        } else if (jumpCollection.sizing() == DataLength.BERTLV) {
            len = buffer.popByte();
            // A set high bit means the low seven bits give how many length bytes follow, so 0x82
            // 0x01 0x2C decodes to 300. A clear high bit means the byte is the count itself. Only
            // one to three following bytes are decoded.
            if ((len & 0x80) != 0) {
                if ((len & 0x7f) == 1) {
                    len = buffer.popByte();
                } else if ((len & 0x7f) == 2) {
                    len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);
                } else if ((len & 0x7f) == 3) {
                    len = (int) BinaryPacker.popUnsigned(buffer, 3, ByteOrder.BIG_ENDIAN);
                } else {
                    throw new JumpException(String.format("Only 1,2,3 and 4 bytes for BERTLV length are supported but not %d in field %s of class %s",
                            len & 0x7f, field.getName(), field.getDeclaringClass().getName()));
                }
            }
        } else if (jumpCollection.sizing() == DataLength.FOUR_BYTES_BIG_ENDIAN_LENGTH) {
            // Read as a long because four unsigned bytes can reach 4294967295; counts above
            // Integer.MAX_VALUE are rejected before the narrowing cast.
            long longLen = BinaryPacker.popUnsigned(buffer, 4, ByteOrder.BIG_ENDIAN);
            if (longLen > Integer.MAX_VALUE) {
                throw new JumpException(String.format("Collection length %d exceeds supported range in field %s of class %s",
                        longLen, field.getName(), field.getDeclaringClass().getName()));
            }
            len = (int) longLen;
        }

        // Arrays are built from the field's declared component type; the annotation's clazz and
        // itemClazz are used only for collections.
        if (field.getType().isArray()) {
            // Items are gathered in a list first, because in the unbounded case the count is known
            // only once the buffer runs out.
            List<Object> tmp = new LinkedList<Object>();
            if (len >= 0) {
                for (int i = 0; i < len; i++) {
                    tmp.add(typeMarshaller.unmarshall(field, field.getType().getComponentType(), parentObject, context));
                }
            } else { //infinite array
                while (buffer.size() > 0) {
                    tmp.add(typeMarshaller.unmarshall(field, field.getType().getComponentType(), parentObject, context));
                }
            }
            // The array is sized from the items actually read, so a zero count yields an empty
            // array rather than null.
            Object array = Array.newInstance(field.getType().getComponentType(), tmp.size());
            int i = 0;
            for (Object v : tmp) {
                // Array.set unwraps boxed values for primitive component types, so an int[] field
                // receives Integer items stored as ints.
                Array.set(array, i, v);
                i++;
            }
            return array;
        }
        Collection<Object> res = null;
        // clazz() lets a field declared as an interface such as List name a concrete class. Left
        // as Object.class, the declared field type itself is instantiated, which then needs an
        // accessible no-argument constructor.
        Class<?> collectionClass = field.getAnnotation(JumpCollection.class).clazz();
        try {
            if (collectionClass != Object.class) {
                res = (Collection<Object>) collectionClass.newInstance();
            } else {
                res = (Collection<Object>) field.getType().newInstance();
            }
        } catch (Exception e) {
            throw new JumpException(String.format("Error creating collection instance '%s' in class '%s'",
                    field.getName(), field.getDeclaringClass().getName()), e);
        }
        // The element type of a generic collection is erased at runtime, so it must be given in
        // the annotation; Object.class counts as not given.
        Class<?> itemClass = field.getAnnotation(JumpCollection.class).itemClazz();
        if (itemClass == Object.class) {
            throw new JumpException(String.format("Item type must be specified in collection '%s' in class '%s'",
                    field.getName(), field.getDeclaringClass().getName()));
        }
        if (len >= 0) {
            for (int i = 0; i < len; i++) {
                // Unlike array items, collection items are read with a null parent object.
                Object item = typeMarshaller.unmarshall(field, itemClass, null, context);
                res.add(item);
            }
        } else {
            //infinite array
            while (buffer.size()>0) {
                Object item = typeMarshaller.unmarshall(field, itemClass, null, context);
                res.add(item);
            }
        }
        return res;
    }
}
