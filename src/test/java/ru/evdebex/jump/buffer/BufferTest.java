/*
 * Unit tests for the buffer package: FifoBuffer growth, wrap-around and underflow, BinaryPacker
 * widths, byte orders and BCD on one shared buffer, and HexUtils parsing and formatting.
 */
package ru.evdebex.jump.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteOrder;

import org.junit.Test;

public class BufferTest
{
	@Test
	public void fifoBufferGrowsAndWrapsAround() throws Exception
	{
		FifoBuffer buf = new FifoBuffer(4, 4);
		buf.push(new byte[] {1, 2, 3, 4, 5, 6});
		assertEquals(1, buf.pop());
		byte[] two = new byte[2];
		buf.pop(two);
		assertArrayEquals(new byte[] {2, 3}, two);
		// After one pop, a two-byte pop and a skip, only 5 and 6 remain, so the next pushes land
		// behind them.
		buf.skip(1);
		// the ring holds 8 bytes: these wrap past its end
		buf.push((byte) 7);
		buf.push((byte) 8);
		buf.push((byte) 9);
		// Indexes for set and get count from the current head, so index 0 is the former 5 and
		// index 4 is the newly pushed 9.
		buf.set(0, (byte) 50);
		assertEquals(9, buf.get(4));
		assertArrayEquals(new byte[] {50, 6, 7, 8, 9}, buf.toByteArray());
		// growing a wrapped ring keeps the order
		buf.fill((byte) 0x11, 5);
		buf.push((byte) 10);
		assertArrayEquals(new byte[] {50, 6, 7, 8, 9, 0x11, 0x11, 0x11, 0x11, 0x11, 10}, buf.toByteArray());
		assertEquals(11, buf.size());
		assertEquals(11, buf.toByteArray().length);
	}

	@Test
	public void fifoBufferUnderflows() throws Exception
	{
		FifoBuffer buf = new FifoBuffer(new byte[] {1, 2});
		try {
			buf.pop(new byte[3]);
			fail("three bytes from two");
		} catch (BufferUnderflowException e) {
			// Each failed pop or skip throws its own message; the skip of 2 that follows shows the
			// buffer still holds both bytes after the failures.
			assertEquals("Cannot pop 3 bytes", e.getMessage());
		}
		try {
			buf.skip(3);
			fail("skip past the end");
		} catch (BufferUnderflowException e) {
			assertEquals("Skip: 3, size: 2", e.getMessage());
		}
		buf.skip(2);
		try {
			buf.pop();
			fail("empty buffer");
		} catch (BufferUnderflowException e) {
			assertEquals("Buffer is empty", e.getMessage());
		}
		try {
			// An empty buffer reports a bad index as ArrayIndexOutOfBoundsException rather than
			// BufferUnderflowException.
			buf.get(0);
			fail("get on an empty buffer");
		} catch (ArrayIndexOutOfBoundsException e) {
			// expected
		}
	}

	@Test
	public void binaryPackerWidthsOrdersAndBcd() throws Exception
	{
		FifoBuffer buf = new FifoBuffer();
		// Both packers write to and read from the same buffer, so big- and little-endian values
		// interleave in one stream.
		BinaryPacker be = new BinaryPacker(buf);
		BinaryPacker le = new BinaryPacker(buf, ByteOrder.LITTLE_ENDIAN);
		be.pushShort((short) -2);
		le.pushUnsignedInt(0xFFFFFFFEL);
		be.pushLong(0x0102030405060708L);
		le.pushInt(-3);
		be.pushUnsignedByte(0x1FF);
		le.pushBcd(1234, 3);
		// Traced: short -2 gives FF FE; unsigned 0xFFFFFFFE little-endian gives FE FF FF FF; the
		// long gives 01..08; int -3 gives FD FF FF FF; 0x1FF keeps only FF; BCD 1234 in 3 bytes
		// gives 00 12 34, with the digits in big-endian order even from the little-endian packer.
		assertEquals("FF FE FE FF FF FF 01 02 03 04 05 06 07 08 FD FF FF FF FF 00 12 34", HexUtils.toHex(buf.toByteArray()));

		// The get methods read at absolute offsets (short at 0, unsigned int at 2, long at 6, int
		// at 14) without consuming anything.
		assertEquals(0xFFFE, be.getUnsignedShort(0));
		assertEquals(-2, le.getInt(2));
		assertEquals(0x0807060504030201L, le.getLong(6));
		assertEquals(0xFFFFFFFDL, le.getUnsignedInt(14));
		// Overwrites bytes 0-1 with 0A 0B and bytes 2-3 with FF FF, so the pops below see the
		// changed values.
		BinaryPacker.setUnsigned(buf, 0, 0x0A0B, 2, ByteOrder.BIG_ENDIAN);
		BinaryPacker.setSigned(buf, 2, -1, 2, ByteOrder.LITTLE_ENDIAN);

		assertEquals(0x0A0B, be.popShort());
		assertEquals(-1, le.popShort());
		// Bytes 4-5 still hold FF FF from the unsigned int, read unsigned as 0xFFFF; the pops then
		// continue with the long at offset 6.
		assertEquals(0xFFFF, le.popUnsignedShort());
		assertEquals(0x0102030405060708L, be.popLong());
		assertEquals(-3, le.popInt());
		// The byte written from 0x1FF reads back as FF, which is -1 signed.
		assertEquals(-1, be.popByte());
		assertEquals(1234, le.popBcd(3));
	}

	@Test
	public void hexUtilsParsesAndFormats()
	{
		// Colons and spaces both separate tokens, and a one-digit token such as "1" becomes one
		// byte.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x01}, HexUtils.fromHex("0a:FF 1"));
		// An odd trailing digit becomes its own low-nibble byte: "ABC" gives AB then 0C.
		assertArrayEquals(new byte[] {(byte) 0xAB, 0x0C}, HexUtils.fromHex("ABC"));
		assertArrayEquals(new byte[] {0x0A, 0x12}, HexUtils.fromHex("A 12"));
		byte[] data = {0x0A, (byte) 0xFF};
		assertEquals("0A FF", HexUtils.toHex(data));
		assertEquals("0A:FF", HexUtils.toHex(data, ':'));
		// A null separator joins the bytes with no gap.
		assertEquals("0AFF", HexUtils.toHex(data, null));
	}
}
