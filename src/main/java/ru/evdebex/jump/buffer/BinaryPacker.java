/*
 * Encodes and decodes fixed-width integers and packed BCD numbers over a FifoBuffer. Instance
 * methods bind one buffer and one byte order, big-endian by default, and delegate to static
 * helpers that take both explicitly. push and pop append at the tail and consume from the head,
 * while get and set address bytes by offset from the head without consuming them. Signed values
 * share the unsigned paths: writing keeps the low bytes of the two's-complement value, and reading
 * narrows the unsigned result with a cast so the top bit becomes the sign. BCD helpers ignore the
 * byte order and put the most significant digit pair first.
 */
package ru.evdebex.jump.buffer;

import java.nio.ByteOrder;

public class BinaryPacker {

    /**
     * The buffer and order are fixed at construction, and every instance method works on this
     * buffer in this order.
     */
    private FifoBuffer buffer;
    private ByteOrder order;

    public BinaryPacker(FifoBuffer buffer, ByteOrder order) {
        this.buffer = buffer;
        this.order = order;
    }

    public BinaryPacker(FifoBuffer buffer) {
        this(buffer, ByteOrder.BIG_ENDIAN);
    }

    public void pushUnsignedByte(int b) {
        // The cast keeps only the low 8 bits, so 0x1FF pushes 0xFF.
        buffer.push((byte)b);
    }

    public void pushUnsignedShort(int v) {
        pushUnsigned(buffer, v, 2, order);
    }

    public void pushUnsignedInt(long v) {
        pushUnsigned(buffer, v, 4, order);
    }

    public void pushShort(short v) {
        pushSigned(buffer, v, 2, order);
    }

    public void pushInt(int v) {
        pushSigned(buffer, v, 4, order);
    }


    public void pushLong(long v) {
        // All 8 bytes are written, so the whole two's-complement long is kept.
        pushSigned(buffer, v, 8, order);
    }

    public int popUnsignedByte() throws BufferUnderflowException {
        return (int)popUnsigned(buffer, 1, order);
    }

    public int popUnsignedShort() throws BufferUnderflowException {
        return (int)popUnsigned(buffer, 2, order);
    }

    public long popUnsignedInt() throws BufferUnderflowException {
        return popUnsigned(buffer, 4, order);
    }

    public int getUnsignedByte(int pos) {
        return (int)getUnsigned(buffer, pos, 1, order);
    }

    public int getUnsignedShort(int pos) {
        return (int)getUnsigned(buffer, pos, 2, order);
    }

    public long getUnsignedInt(int pos) {
        return getUnsigned(buffer, pos, 4, order);
    }


    public byte popByte() throws BufferUnderflowException {
        // One byte is read unsigned and then narrowed, so 0xFF reads as 255 and returns as -1.
        return (byte)popUnsigned(buffer, 1, order);
    }

    public short popShort() throws BufferUnderflowException {
        // Bytes FF FE in big-endian read as 65534, and the short cast turns that into -2.
        return (short)popUnsigned(buffer, 2, order);
    }

    public int popInt() throws BufferUnderflowException {
        return (int)popUnsigned(buffer, 4, order);
    }

    public long popLong() throws BufferUnderflowException {
        // All 64 bits are filled, so the long is already signed and no cast is needed.
        return popUnsigned(buffer, 8, order);
    }

    public byte getByte(int pos) {
        // Reads at an offset from the head without consuming, so the same bytes can be popped
        // later.
        return (byte)getUnsigned(buffer, pos, 1, order);
    }

    public short getShort(int pos) {
        return (short)getUnsigned(buffer, pos, 2, order);
    }

    public int getInt(int pos) {
        return (int)getUnsigned(buffer, pos, 4, order);
    }

    public long getLong(int pos) {
        return getUnsigned(buffer, pos, 8, order);
    }

    public void pushBcd(long value, int bytes) {
        // bytes is the output width; each byte holds two decimal digits.
        pushBcd(buffer, value, bytes);
    }

    public byte popBcdByte() throws BufferUnderflowException {
        return (byte)popBcd(buffer, 1);
    }

    public short popBcdShort() throws BufferUnderflowException {
        return (short)popBcd(buffer, 2);
    }

    public int popBcdInt() throws BufferUnderflowException {
        // Four bytes hold at most 8 digits, so the largest value, 99999999, fits in an int.
        return (int)popBcd(buffer, 4);
    }

    public long popBcd(int bytes) throws BufferUnderflowException {
        return popBcd(buffer, bytes);
    }



    /**
     * Pushes unsigned value (length bytes) to Buffer
     * @param buffer buffer
     * @param v value
     * @param bytes length, max - 8 (for long)
     */
    public static void pushUnsigned(FifoBuffer buffer, long v, int bytes, ByteOrder order) {
        // Any order other than BIG_ENDIAN, null included, takes the little-endian path.
        if (order == ByteOrder.BIG_ENDIAN) {
            pushUnsignedBE(buffer, v, bytes);
        } else {
            pushUnsignedLE(buffer, v, bytes);
        }
    }

    private static void pushUnsignedBE(FifoBuffer buffer, long v, int bytes) {
        // The loop shifts from the highest byte down, so 0x1234 in 2 bytes pushes 0x12 and then
        // 0x34.
        for (int i = bytes-1; i >= 0; i--) {
            // Bits above bytes*8 are dropped, so 0x12345 in 2 bytes pushes 0x23 0x45.
            buffer.push((byte)((v>>(i*8)) & 0xFF));
        }
    }

    private static void pushUnsignedLE(FifoBuffer buffer, long v, int bytes) {
        // The loop starts at the lowest byte, so 0x1234 in 2 bytes pushes 0x34 and then 0x12.
        for (int i = 0; i < bytes; i++) {
            buffer.push((byte)((v>>(i*8)) & 0xFF));
        }
    }
    /**
     * Pushes signed value (length bytes) to Buffer
     * @param buffer buffer
     * @param v value
     * @param bytes length, max - 8 (for long)
     */
    public static void pushSigned(FifoBuffer buffer, long v, int bytes, ByteOrder order) {
        // Two's complement makes a signed value's low bytes its encoding; for example, -2 in 2
        // bytes big-endian pushes FF FE.
        pushUnsigned(buffer, v, bytes, order);
    }

    /**
     * Sets unsigned number (starting from index <code>pos</code> with length <code>bytes</code> in <code>buffer</code>
     * @param pos
     */
    public static void setUnsigned(FifoBuffer buffer, int pos, long v, int bytes, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            setUnsignedBE(buffer, pos, v, bytes, order);
        } else {
            setUnsignedLE(buffer, pos, v, bytes, order);
        }
    }

    private static void setUnsignedBE(FifoBuffer buffer, int pos, long v, int bytes, ByteOrder order) {
        for (int i = bytes-1; i >= 0; i--) {
            // The offset pos+(bytes-i-1) writes the most significant byte at pos. Bytes are
            // overwritten in place, and set throws if they reach past the current size.
            buffer.set(pos + (bytes-i-1), (byte)((v>>(i*8)) & 0xFF));
        }
    }

    private static void setUnsignedLE(FifoBuffer buffer, int pos, long v, int bytes, ByteOrder order) {
        for (int i = 0; i < bytes; i++) {
            buffer.set(pos + i, (byte)((v>>(i*8)) & 0xFF));
        }
    }

    /**
     * Sets signed number (starting from index <code>pos</code> with length <code>bytes</code> in <code>buffer</code>
     * @param pos
     */
    public static void setSigned(FifoBuffer buffer, int pos, long v, int bytes, ByteOrder order) {
        setUnsigned(buffer, pos, v, bytes, order);
    }



    public static long popUnsigned(FifoBuffer buffer, int bytes, ByteOrder order) throws BufferUnderflowException {
        if (order == ByteOrder.BIG_ENDIAN) {
            return popUnsignedBE(buffer, bytes);
        }
        return popUnsignedLE(buffer, bytes);
    }

    public static long popUnsignedBE(FifoBuffer buffer, int bytes) throws BufferUnderflowException {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            // The first byte popped gets the largest shift. The & 0xFF stops a negative byte from
            // sign-extending over the higher bits.
            v |= ((((long)buffer.pop()) & 0xFF) << ((bytes-i-1)*8));
        }
        return v;
    }

    public static long popUnsignedLE(FifoBuffer buffer, int bytes) throws BufferUnderflowException {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v |= ((((long)buffer.pop()) & 0xFF) << (i*8));
        }
        return v;
    }

    public static long getUnsignedBE(FifoBuffer buffer, int pos, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            // Uses get, so the head does not move and the bytes stay in the buffer.
            v |= ((((long)buffer.get(pos + i)) & 0xFF) << ((bytes-i-1)*8));
        }
        return v;
    }

    public static long getUnsignedLE(FifoBuffer buffer, int pos, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v |= ((((long)buffer.get(pos + i)) & 0xFF) << (i*8));
        }
        return v;
    }

    public static long getUnsigned(FifoBuffer buffer, int pos, int bytes, ByteOrder order) {
        if (order == ByteOrder.BIG_ENDIAN) {
            return getUnsignedBE(buffer, pos, bytes);
        }
        return getUnsignedLE(buffer, pos, bytes);
    }


    public static void pushBcd(FifoBuffer buffer, long v, int bytes) {
        // div starts at the place value of the leading digit, 10^(2*bytes-1); for 2 bytes that is
        // 1000.
        long div = (long)Math.pow(10, bytes*2 - 1);
        for (int i = 0; i < bytes; i++) {
            // Example: 1234 in 2 bytes takes digits 1,2 and then 3,4, pushing 0x12 0x34. The %10
            // drops digits above the width, so 12345 gives 0x23 0x45.
            int a1 = (int)(v/div%10);
            div/=10;
            int a2 = (int)(v/div%10);
            div/=10;
            buffer.push((byte)((a1<<4) | a2));
        }
    }

    public static long popBcd(FifoBuffer buffer, int bytes) throws BufferUnderflowException {
        long res = 0, mul = (long)Math.pow(10, bytes*2 - 1);
        for (int i = 0; i<bytes; i++) {
            int b = buffer.pop() & 0xFF;
            // Example: 0x12 0x34 gives 1*1000 + 2*100 + 3*10 + 4*1 = 1234, with mul falling by 100
            // for each byte.
            res += (b >> 4)*mul + (b & 0xF)*(mul/10);
            mul /= 100;
        }
        return res;
    }

    /**
     * Write 2 bytes of unsigned representation of value
     * @param buffer buffer to write
     * @param value value to write
     */
    public static void pushUnsignedShort(FifoBuffer buffer, int value, ByteOrder order) {
        pushUnsigned(buffer, value, 2, order);
    }

    public static int popUnsignedShort(FifoBuffer buffer, ByteOrder order) throws BufferUnderflowException {
        return (int)popUnsigned(buffer, 2, order);
    }

    /**
     * Read BCD byte
     * @param buffer buffer to read
     * @return read value
     */
    public static byte popBcdByte(FifoBuffer buffer) throws BufferUnderflowException  {
        // One BCD byte is at most 99, so the value fits in a byte.
        return (byte)popBcd(buffer, 1);
    }

    /**
     * Read BCD short (2 bytes)
     * @param buffer buffer to read
     * @return read value
     */
    public static short popBcdShort(FifoBuffer buffer) throws BufferUnderflowException {
        // Two BCD bytes are at most 9999, so the value fits in a short.
        return (short)popBcd(buffer, 2);
    }

    public void pushBcdByte(int v) {
        pushBcd(buffer, v, 1);
    }
}
