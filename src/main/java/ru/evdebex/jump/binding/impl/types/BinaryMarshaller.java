/*
 * Writes and reads byte[] fields annotated with JumpBinary, framing the bytes according to the
 * DataLength mode in that annotation. Marshalling checks that the field is a plain byte array and
 * that the value is not null. writeByteArray then writes a length prefix in the chosen encoding,
 * followed by the data and any padding or zero terminator. Unmarshalling goes through readBytes,
 * which takes the length from a prefix or the fixed size and copies that many bytes. When no
 * length is known, it instead scans for a zero terminator or takes everything left in the buffer.
 * Both helpers receive the mode, size and buffer as arguments rather than reading the annotation
 * themselves.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteOrder;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

/**
 * It's a logic  of jumping binary data packing and unpacking through some types. Supports byte
 * arrays only annotated with JumpBinary
 *
 */
@TypeMarshaller.SupportedTypes(JumpBinary.class)
public class BinaryMarshaller implements TypeMarshaller {
    
    @Override
    public void marshall(Field field, Object value, MarshallingContext context) 
            throws JumpException {
        
        // The check is made on the declared field type, so a wrong field definition fails before
        // the value is looked at; the later cast to byte[] relies on it.
        if (!field.getType().isArray() || field.getType().getComponentType() != byte.class) {
            throw new JumpException(String.format("Incorrect field '%s' of class '%s' definition: "
                + "it must be simple byte array (byte[])", field.getName(), 
                    field.getDeclaringClass().getName()));
        }
        // A null array is treated as an error, not as an empty record.
        if (value == null) {
            throw new JumpException(String.format("Binary data is NULL in field '%s' of class '%s'",
                field.getName(), field.getDeclaringClass().getName()));
        }
        FifoBuffer buffer = context.getBuffer();
        DataLength dataLength = field.getAnnotation(JumpBinary.class).dataLength();
        // A pad byte of 0 is passed here; it is used only when a FIXED_LENGTH array is shorter
        // than maxSize.
        writeByteArray(
            field, value, buffer, dataLength, field.getAnnotation(JumpBinary.class).maxSize(), 0
        );
        
    }
    
    /**
     * Write byte array (primitive byte) with the length indicator defined by dataLength.
     */
    protected void writeByteArray(Field field, Object value, FifoBuffer buffer, DataLength dataLength, 
            int maxLen, int padByte) throws JumpException {
        
        // len is both the number of data bytes written and the value put into any length prefix.
        // Only FIXED_LENGTH can make it smaller than the array.
        int len = Array.getLength(value);
        // A fixed field has no prefix: longer arrays are cut to maxLen and shorter ones are padded
        // after the data.
        if (dataLength == DataLength.FIXED_LENGTH) {
            if (len > maxLen) {
                len = maxLen;
            }
        } else if (dataLength == DataLength.ONE_BYTE_LENGTH) {
            // A single unsigned byte can hold at most 255.
            if (len > 0xFF) {
                throw new JumpException(String.format("Field '%s' of class '%s' has one byte length "
                    + "indicator byte actual length is %d bytes", 
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            buffer.push((byte) len);
        } else if (dataLength == DataLength.TWO_BYTES_LITTLE_ENDIAN_LENGTH) {
            // Two bytes hold at most 65535. This branch differs from the big-endian case below
            // only in byte order.
            if (len > 0xFFFF) {
                throw new JumpException(String.format("Field '%s' of class '%s' has tow bytes "
                    + "length indicator byte actual length is %d bytes", 
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushUnsignedShort(buffer, len, ByteOrder.LITTLE_ENDIAN);
        } else if (dataLength == DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH) {
            if (len > 0xFFFF) {
                throw new JumpException(String.format("Field '%s' of class '%s' has two bytes "
                    + "length indicator byte actual length is %d bytes", 
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushUnsignedShort(buffer, len, ByteOrder.BIG_ENDIAN);
        } else if (dataLength == DataLength.FOUR_BYTES_BIG_ENDIAN_LENGTH) {
            // There is no range check because any array length fits in four unsigned bytes.
            BinaryPacker.pushUnsigned(buffer, len, 4, ByteOrder.BIG_ENDIAN);
        } else if (dataLength == DataLength.ONE_BCD) {
            // Each BCD byte carries two decimal digits, so one byte allows up to 99, two up to
            // 9999 and three up to 999999.
            if (len > 99) {
                throw new JumpException(String.format("Field '%s' of class '%s' has two BCD nibbles "
                    + "length indicator byte actual length is %d bytes", 
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushBcd(buffer, len, 1);
            
        } else if (dataLength == DataLength.TWO_BCD) {
            if (len > 9999) {
                throw new JumpException(String.format("Field '%s' of class '%s' has four BCD nibbles "
                    + "length indicator byte actual length is %d bytes", 
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushBcd(buffer, len, 2);
            
        } else if (dataLength == DataLength.THREE_BCD) {
            if (len > 999999) {
                throw new JumpException(String.format("Field '%s' of class '%s' has six BCD nibbles "
                    + "length indicator byte actual length is %d bytes", 
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
            BinaryPacker.pushBcd(buffer, len, 3);
            
        } else if (dataLength == DataLength.BERTLV) {
            // In BER form, a length below 0x80 is a single byte. Otherwise the first byte is 0x80
            // plus the count of big-endian length bytes that follow; for example, 300 bytes is
            // written as 0x82 0x01 0x2C.
            if (len < 0x80) {
                buffer.push((byte) len);
            } else if (len < 0x100) {
                //first byte is 0x80 flag with the number of following length bytes
                buffer.push((byte) (0x80 | 0x01));
                buffer.push((byte) len);
            } else if (len < 0x10000) {
                buffer.push((byte) (0x80 | 0x02));
                BinaryPacker.pushUnsignedShort(buffer, len, ByteOrder.BIG_ENDIAN);
            } else if (len < 0x1000000) {
                buffer.push((byte) (0x80 | 0x03));
                BinaryPacker.pushUnsigned(buffer, len, 3, ByteOrder.BIG_ENDIAN);
            } else {
                // At most three length bytes are written, so lengths of 0x1000000 or more cannot
                // be encoded.
                throw new JumpException(String.format("Field '%s' of class '%s' has too long binary "
                    + "values for BERTLV (%d bytes)", 
                        field.getName(), field.getDeclaringClass().getName(), len));
            }
        }
        // n equals the array length in every mode except FIXED_LENGTH, where it may have been cut
        // to maxLen.
        int n = Math.min(len, Array.getLength(value));
        buffer.push((byte[]) value, 0, n);
        // For example, a 3-byte array with maxLen 8 is followed by 5 pad bytes, so a fixed field
        // always takes exactly maxLen bytes.
        if (dataLength == DataLength.FIXED_LENGTH && n < maxLen) {
            buffer.fill((byte) padByte, maxLen - n);
        }
        // The zero-terminated modes write no prefix, only one or two trailing zero bytes. On
        // reading, a zero inside the data (or two zeros in a row for the two-byte mode) ends the
        // field at that point.
        if (dataLength == DataLength.ONE_BYTE_ZTD) {
            buffer.push((byte) 0);
        } else if (dataLength == DataLength.TWO_BYTE_ZTD) {
            buffer.push((byte) 0);
            buffer.push((byte) 0);
        }
        
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, 
            MarshallingContext context) throws JumpException, BufferUnderflowException {
        
        // This is the same byte[] check as in marshall; readBytes always returns a byte[], so the
        // field must accept one.
        if (!field.getType().isArray() || field.getType().getComponentType() != byte.class) {
            throw new JumpException(String.format("Incorrect field '%s' of class '%s' definition: "
                + "it must be simple byte array (byte[])", field.getName(), 
                    field.getDeclaringClass().getName()));
        }
        DataLength dataLength = field.getAnnotation(JumpBinary.class).dataLength();
        FifoBuffer buffer = context.getBuffer();
        return readBytes(
            field, buffer, dataLength, field.getAnnotation(JumpBinary.class).maxSize()
        );

    }

    /**
     * Returns a new array with the field's bytes and advances the buffer past them, including any
     * prefix or terminator.
     */
    protected byte[] readBytes(Field field, FifoBuffer buffer, DataLength dataLength, int maxSize) 
            throws JumpException, BufferUnderflowException {
        
        // -1 means no length is known up front. It stays -1 only for the zero-terminated and
        // INFINITE modes, which are read by scanning below.
        int len = -1;

        if (dataLength == DataLength.ONE_BYTE_LENGTH) {
            len = buffer.popByte();
        } else if (dataLength == DataLength.TWO_BYTES_LITTLE_ENDIAN_LENGTH) {
            len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.LITTLE_ENDIAN);
        } else if (dataLength == DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH) {
            len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);
        } else if (dataLength == DataLength.ONE_BCD) {
            len = BinaryPacker.popBcdByte(buffer);
        } else if (dataLength == DataLength.TWO_BCD) {
            len = BinaryPacker.popBcdShort(buffer);
        } else if (dataLength == DataLength.THREE_BCD) {
            len = (int) BinaryPacker.popBcd(buffer, 3);
        } else if (dataLength == DataLength.FIXED_LENGTH) {
            // FIXED_LENGTH reads exactly maxSize bytes, padding included, because the writer
            // always fills the field to that size.
            len = maxSize;
        } else if (dataLength == DataLength.BERTLV) {
            // When bit 0x80 of the first byte is clear, that byte is the length itself. Otherwise
            // its low seven bits say how many big-endian length bytes follow, so 0x81 0xC8 means
            // 200.
            len = buffer.popByte();
            if ((len & 0x80) != 0) { //0x80 flag
                if ((len & 0x7F) == 1) {
                    len = buffer.popByte();
                } else if ((len & 0x7F) == 2) {
                    len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);
                } else if ((len & 0x7F) == 3) {
                    len = (int) BinaryPacker.popUnsigned(buffer, 3, ByteOrder.BIG_ENDIAN);
                } else {
                    throw new JumpException(String.format("Only 1,2,3 and 4 bytes for BERTLV length "
                        + "are supported but not %d in field %s of class %s", 
                            (len & 0x7F), field.getName(), field.getDeclaringClass().getName()));
                }
            }
        } else if (dataLength == DataLength.FOUR_BYTES_BIG_ENDIAN_LENGTH) {
            // The length is read as an unsigned long so that values above Integer.MAX_VALUE can be
            // caught before the cast to int.
            long longLen = BinaryPacker.popUnsigned(buffer, 4, ByteOrder.BIG_ENDIAN);
            if (longLen < 0 || longLen > Integer.MAX_VALUE) {
                throw new JumpException(String.format("Length %d of binary data is out of range "
                    + "in field %s of class %s", 
                        longLen, field.getName(), field.getDeclaringClass().getName()));
            }
            len = (int) longLen;
        }
        FifoBuffer tempBuffer;
        if (len >= 0) {
            // The temporary buffer covers the next len bytes from offset 0 of the source, and skip
            // then consumes those same bytes so the next field starts after them.
            tempBuffer = new FifoBuffer(buffer, 0, len);
            buffer.skip(len);
        } else {
            tempBuffer = new FifoBuffer();
            // Bytes are copied until the first zero, which is consumed but not kept.
            if (dataLength == DataLength.ONE_BYTE_ZTD) {
                byte b;
                while ((b = buffer.pop()) != 0) {
                    tempBuffer.push(b);
                }
            } else if (dataLength == DataLength.TWO_BYTE_ZTD) {
                // A pending zero is tracked here. A zero followed by a non-zero byte goes back
                // into the data together with that byte, while two zeros in a row end the field.
                // For example, 41 00 42 00 00 yields 41 00 42.
                boolean firstZeroMet = false;
                while (true) {
                    byte b = buffer.pop();
                    if (firstZeroMet) {
                        if (b == 0) {
                            return tempBuffer.toByteArray();
                        } else {
                            tempBuffer.push((byte) 0);
                            tempBuffer.push(b);
                            firstZeroMet = false;
                        }
                    } else {
                        if (b == 0) {
                            firstZeroMet = true;
                        } else {
                            tempBuffer.push(b);
                        }
                    }
                }
            } else if (dataLength == DataLength.INFINITE) {
                // Every remaining byte is taken. The underflow exception from pop is what ends the
                // loop, so nothing after this field can be read from the buffer.
                try {
                    for (;;) {
                        tempBuffer.push(buffer.pop());
                    }
                } catch (BufferUnderflowException e) {
                    //end of data reached
                }
            }
        }
        // The collected bytes are copied out; for prefixed and fixed modes this is the window of
        // len bytes.
        return tempBuffer.toByteArray();
        
    }
    
}
