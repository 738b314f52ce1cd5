/*
 * Covers composite field types: collections in each sizing, nested and length-limited structures,
 * abstract fields picked by tag, conditional and optional fields, tagged collections, TLV and LTV
 * tagged structures, and pre- and post-processing hooks. Each test builds an object, compares
 * Wire's hex output with the expected bytes and reads bytes back, often from a hand-written string
 * with cases the writer never produces, such as unknown tags or fields out of order. Several tests
 * rely on the field order listed in JumpStructure, since a field named by a condition must be read
 * before the field it controls.
 */
package ru.evdebex.jump.binding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpBitCondition;
import ru.evdebex.jump.annotation.JumpBitmap;
import ru.evdebex.jump.annotation.JumpBoolean;
import ru.evdebex.jump.annotation.JumpBooleanCondition;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.annotation.JumpComplex;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpEnumCondition;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpPostprocessor;
import ru.evdebex.jump.annotation.JumpPreprocessor;
import ru.evdebex.jump.annotation.JumpRangeCondition;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTagId;
import ru.evdebex.jump.annotation.JumpTaggedAbstract;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.annotation.JumpTaggedStructure;
import ru.evdebex.jump.buffer.HexUtils;

public class StructuresTest
{
	/**
	 * Twelve items, so the BCD count reads as 12 rather than 0C.
	 */
	static final byte[] TWELVE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	@JumpStructure(fields = {"one", "twoLe", "twoBe", "four", "bcd1", "bcd2", "bcd3", "ber", "bounded", "none", "list", "fixed", "rest"})
	public static class Collections
	{
		// Count byte 01, then each short in two little-endian bytes: 01 00.
		@JumpCollection(sizing = DataLength.ONE_BYTE_LENGTH)
		@JumpShort
		public short[] one = {1};

		@JumpCollection(sizing = DataLength.TWO_BYTES_LITTLE_ENDIAN_LENGTH)
		@JumpByte
		public byte[] twoLe = {2};

		@JumpCollection(sizing = DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH)
		@JumpByte
		public byte[] twoBe = {3};

		@JumpCollection(sizing = DataLength.FOUR_BYTES_BIG_ENDIAN_LENGTH)
		@JumpByte
		public byte[] four = {4};

		@JumpCollection(sizing = DataLength.ONE_BCD)
		@JumpByte
		public byte[] bcd1 = TWELVE;

		@JumpCollection(sizing = DataLength.TWO_BCD)
		@JumpByte
		public byte[] bcd2 = TWELVE;

		@JumpCollection(sizing = DataLength.THREE_BCD)
		@JumpByte
		public byte[] bcd3 = TWELVE;

		@JumpCollection(sizing = DataLength.BERTLV)
		@JumpByte
		public Byte[] ber = {5};

		// maxSize 2 cuts the three items to 06 07, and the count written is 2.
		@JumpCollection(sizing = DataLength.ONE_BYTE_LENGTH, maxSize = 2)
		@JumpByte
		public byte[] bounded = {6, 7, 8};

		// maxSize 0 writes only a zero count, whatever the list holds; clazz and itemClazz tell
		// reading what list and items to create.
		@JumpCollection(sizing = DataLength.ONE_BYTE_LENGTH, clazz = ArrayList.class, itemClazz = Byte.class, maxSize = 0)
		@JumpByte
		public List<Byte> none = Arrays.asList((byte) 1);

		// Each string keeps its own one-byte length inside the counted list: 02, then 01 61 and 02
		// 62 63.
		@JumpCollection(sizing = DataLength.ONE_BYTE_LENGTH, clazz = ArrayList.class, itemClazz = String.class)
		@JumpString(dataLength = DataLength.ONE_BYTE_LENGTH)
		public List<String> list = Arrays.asList("a", "bc");

		// FIXED_LENGTH writes no count; maxSize gives the number of items read back.
		@JumpCollection(sizing = DataLength.FIXED_LENGTH, maxSize = 2)
		@JumpByte
		public byte[] fixed = {9, 10};

		// No sizing: items run to the end of the buffer, so this field is listed last.
		@JumpCollection(itemClazz = Byte.class)
		@JumpByte
		public ArrayList<Byte> rest = new ArrayList<Byte>(Arrays.asList((byte) 11, (byte) 12));
	}

	@JumpStructure(fields = {"items"})
	public static class ListWithoutItemClass
	{
		// A List field with no itemClazz, so the round trip fails for lack of an item type.
		@JumpCollection(clazz = ArrayList.class)
		@JumpByte
		public List<Byte> items = Arrays.asList((byte) 1);
	}

	@Test
	public void collectionsInEachSizing() throws Exception
	{
		String twelve = HexUtils.toHex(TWELVE);
		String expected = "01 01 00" + " 01 00 02" + " 00 01 03" + " 00 00 00 01 04"
				+ " 12 " + twelve + " 00 12 " + twelve + " 00 00 12 " + twelve
				+ " 01 05" + " 02 06 07" + " 00" + " 02 01 61 02 62 63" + " 09 0A" + " 0B 0C";
		Collections obj = new Collections();
		assertEquals(expected, Wire.hex(obj));

		Collections res = Wire.roundTrip(obj);
		assertArrayEquals(obj.one, res.one);
		assertArrayEquals(obj.four, res.four);
		assertArrayEquals(TWELVE, res.bcd1);
		assertArrayEquals(TWELVE, res.bcd3);
		assertArrayEquals(obj.ber, res.ber);
		assertArrayEquals(new byte[] {6, 7}, res.bounded);
		assertEquals(obj.list, res.list);
		assertArrayEquals(obj.fixed, res.fixed);
		assertEquals(obj.rest, res.rest);

		try {
			Wire.roundTrip(new ListWithoutItemClass());
			fail("list without itemClazz");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Item type must be specified"));
		}
	}

	/**
	 * The ONE_BYTE_LENGTH limit puts a length byte before the structure, and that length also
	 * bounds the INFINITE binary inside it.
	 */
	@JumpLimited(limitation = JumpLimited.Limitation.ONE_BYTE_LENGTH)
	@JumpStructure(fields = {"data"})
	public static class Inner
	{
		@JumpBinary(dataLength = DataLength.INFINITE)
		public byte[] data = {1, 2};
	}

	public abstract static class Shape
	{
	}

	@JumpTag(1)
	@JumpStructure(fields = {"radius"})
	public static class Circle extends Shape
	{
		@JumpByte
		public byte radius;
	}

	@JumpTag(2)
	@JumpStructure(fields = {"width", "height"})
	public static class Rect extends Shape
	{
		@JumpByte
		public byte width;

		@JumpByte
		public byte height;
	}

	@JumpStructure(fields = {"inner", "after", "kind", "shape"})
	public static class Outer
	{
		@JumpComplex
		public Inner inner = new Inner();

		@JumpByte
		public byte after = 7;

		@JumpByte
		public byte kind;

		// The concrete class is picked by the value of kind, matched against each class's JumpTag;
		// no tag byte of its own is written, and a value with no match falls back to Circle.
		@JumpTaggedAbstract(classes = {Circle.class, Rect.class}, defaultClass = Circle.class, fieldName = "kind")
		public Shape shape;
	}

	@Test
	public void nestedLimitedAndTaggedAbstractStructures() throws Exception
	{
		Outer obj = new Outer();
		Rect rect = new Rect();
		rect.width = 3;
		rect.height = 4;
		obj.kind = 2;
		obj.shape = rect;
		// inner as 02 01 02, after 07, kind 02, then Rect's width and height 03 04.
		assertEquals("02 01 02 07 02 03 04", Wire.hex(obj));

		Outer res = Wire.roundTrip(obj);
		assertArrayEquals(new byte[] {1, 2}, res.inner.data);
		assertEquals(7, res.after);
		assertEquals(4, ((Rect) res.shape).height);

		// Length 00 gives empty inner data, and kind 09 matches no tag, so the default Circle
		// reads radius 05.
		res = Wire.read(Outer.class, "00 07 09 05");
		assertEquals(0, res.inner.data.length);
		assertEquals(5, ((Circle) res.shape).radius);
	}

	public enum Color
	{
		@JumpEnum.Ordinal(3)
		RED,
		@JumpEnum.Ordinal(7)
		GREEN
	}

	public static class Bits
	{
		@JumpBitmap.Bit(0)
		public boolean on;
	}

	@JumpStructure(fields = {"flag", "ifFlag", "ifNotFlag", "n", "inside", "outside", "bits", "ifBit", "ifNotBit", "color", "ifGreen", "optional"})
	public static class Conditional
	{
		@JumpBoolean
		public boolean flag;

		@JumpBooleanCondition(field = "flag")
		@JumpByte
		public Byte ifFlag = 1;

		@JumpBooleanCondition(field = "flag", invert = true)
		@JumpByte
		public Byte ifNotFlag = 2;

		@JumpByte
		public byte n;

		@JumpRangeCondition(field = "n", greaterOrEqual = 3, lessOrEqual = 10)
		@JumpByte
		public Byte inside = 3;

		// With the bounds swapped the condition holds outside the range: n = 12 writes this field,
		// n = 5 does not.
		@JumpRangeCondition(field = "n", lessOrEqual = 3, greaterOrEqual = 10)
		@JumpByte
		public Byte outside = 4;

		@JumpBitmap(size = 1)
		public Bits bits = new Bits();

		@JumpBitCondition(fieldName = "bits", bitName = "on")
		@JumpByte
		public Byte ifBit = 5;

		@JumpBitCondition(fieldName = "bits", bitName = "on", inverse = true)
		@JumpByte
		public Byte ifNotBit = 6;

		@JumpEnum
		public Color color;

		@JumpEnumCondition(field = "color", ordinal = 7)
		@JumpByte
		public Byte ifGreen = 8;

		// Written as a presence byte: 00 when null, or 01 followed by the value.
		@JumpOptional
		@JumpByte
		public Byte optional;
	}

	/**
	 * Same condition as ifFlag but on a primitive byte, which could not be left null when skipped.
	 */
	@JumpStructure(fields = {"flag", "primitive"})
	public static class PrimitiveCondition
	{
		@JumpBoolean
		public boolean flag;

		@JumpBooleanCondition(field = "flag")
		@JumpByte
		public byte primitive;
	}

	@Test
	public void conditionalFieldsFollowTheirConditions() throws Exception
	{
		Conditional obj = new Conditional();
		obj.flag = true;
		obj.n = 5;
		obj.bits.on = true;
		obj.color = Color.GREEN;
		// flag 01, ifFlag 01, n 05, inside 03, bits 80, ifBit 05, color 07, ifGreen 08, and 00 for
		// the absent optional; the inverted and out-of-range fields are skipped.
		assertEquals("01 01 05 03 80 05 07 08 00", Wire.hex(obj));
		Conditional res = Wire.roundTrip(obj);
		assertEquals(Arrays.<Object>asList((byte) 1, null, (byte) 3, null, (byte) 5, null, (byte) 8, null),
				Arrays.<Object>asList(res.ifFlag, res.ifNotFlag, res.inside, res.outside, res.ifBit, res.ifNotBit, res.ifGreen, res.optional));

		obj.flag = false;
		obj.n = 12;
		obj.bits.on = false;
		obj.color = Color.RED;
		obj.optional = 9;
		// flag 00, ifNotFlag 02, n 0C, outside 04, bits 00, ifNotBit 06, color 03, then 01 09 for
		// the present optional.
		assertEquals("00 02 0C 04 00 06 03 01 09", Wire.hex(obj));
		res = Wire.roundTrip(obj);
		assertEquals(Arrays.<Object>asList(null, (byte) 2, null, (byte) 4, null, (byte) 6, null, (byte) 9),
				Arrays.<Object>asList(res.ifFlag, res.ifNotFlag, res.inside, res.outside, res.ifBit, res.ifNotBit, res.ifGreen, res.optional));

		try {
			// Writing alone raises the error, even though flag is false.
			Wire.hex(new PrimitiveCondition());
			fail("primitive field left out");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("must not be primitive because it's optional"));
		}
	}

	@JumpTag(1)
	@JumpStructure(fields = {"value"})
	public static class Ping
	{
		// Filled with the class's tag when read, as the Pong assertions show; Ping uses an int and
		// Pong a short.
		@JumpTagId
		public int tag;

		@JumpByte
		public byte value;
	}

	@JumpTag(2)
	@JumpStructure(fields = {"value"})
	public static class Pong
	{
		@JumpTagId
		public short tag;

		@JumpShort
		public short value;
	}

	@JumpStructure(fields = {"raw"})
	public static class Unknown
	{
		@JumpTagId
		public Integer tag;

		@JumpBinary(dataLength = DataLength.INFINITE)
		public byte[] raw;
	}

	@JumpRoot(id = 5)
	@JumpStructure(fields = {"items"})
	public static class Bag
	{
		// Each item is written as its class's one-byte tag followed by its fields, with no count,
		// so the list runs to the end of the buffer.
		@JumpTaggedCollection(clazz = ArrayList.class, classes = {Ping.class, Pong.class})
		public List<Object> items = new ArrayList<Object>();
	}

	@JumpRoot(id = 6)
	@JumpStructure(fields = {"items"})
	public static class LimitedBag
	{
		// One length byte covers all items; the two-byte tags and the Unknown default class let
		// unlisted tags be read.
		@JumpLimited(limitation = JumpLimited.Limitation.ONE_BYTE_LENGTH)
		@JumpTaggedCollection(clazz = ArrayList.class, tagSize = 2, classes = {Ping.class, Pong.class}, defaultClass = Unknown.class)
		public List<Object> items = new ArrayList<Object>();
	}

	@Test
	public void taggedCollectionsRoundTripUnderVersionedMultiClassMarshaller() throws Exception
	{
		Marshaller marshaller = Marshaller.createVersionedMultiClassMarshaller(1, Bag.class, LimitedBag.class);
		Ping ping = new Ping();
		ping.value = 9;
		Pong pong = new Pong();
		pong.value = 0x0203;
		Bag bag = new Bag();
		bag.items.add(ping);
		bag.items.add(pong);
		LimitedBag limited = new LimitedBag();
		limited.items.add(pong);

		// Version 01 00, root id 05 00, then Ping as 01 09 and Pong as 02 03 02.
		assertEquals("01 00 05 00 01 09 02 03 02", Wire.hex(marshaller, bag));
		List<Object> items = ((Bag) Wire.read(marshaller, "01 00 05 00 01 09 02 03 02")).items;
		assertEquals(9, ((Ping) items.get(0)).value);
		assertEquals(0x0203, ((Pong) items.get(1)).value);
		assertEquals(2, ((Pong) items.get(1)).tag);

		// After the header, length 04 covers the tag 00 02 and the value 03 02; the tag goes high
		// byte first while the short value is little-endian.
		assertEquals("01 00 06 00 04 00 02 03 02", Wire.hex(marshaller, limited));
		Pong read = (Pong) ((LimitedBag) Wire.read(marshaller, "01 00 06 00 04 00 02 03 02")).items.get(0);
		assertEquals(0x0203, read.value);
		assertEquals(2, read.tag);
	}

	@Test
	public void taggedCollectionDefaultClassAndUnknownTag() throws Exception
	{
		// With no marshaller there is no version or id: length 05, tag 00 63, and the remaining 01
		// 02 03 go to Unknown's INFINITE raw field.
		Unknown unknown = (Unknown) Wire.read(LimitedBag.class, "05 00 63 01 02 03").items.get(0);
		assertEquals(Integer.valueOf(0x63), unknown.tag);
		assertArrayEquals(new byte[] {1, 2, 3}, unknown.raw);
		try {
			// Bag has one-byte tags and no default class, so tag 0x63 (99) fails.
			Wire.read(Bag.class, "63 01");
			fail("tag without class");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No class found for tag 99"));
		}
	}

	/**
	 * Each present field is written as its tag byte, one length byte and the value.
	 */
	@JumpTaggedStructure(limitation = JumpLimited.Limitation.ONE_BYTE_LENGTH)
	public static class Tlv
	{
		@JumpTag(2)
		@JumpShort
		public short number = 0x0102;

		@JumpTag(1)
		@JumpString(dataLength = DataLength.INFINITE)
		public String text = "hi";

		@JumpTag(3)
		@JumpOptional
		@JumpByte
		public Byte optional;

		@JumpTag(4)
		@JumpCollection(clazz = ArrayList.class, itemClazz = Byte.class)
		@JumpByte
		public List<Byte> repeated = Arrays.asList((byte) 7, (byte) 8);

		/**
		 * maxSize 0 means tag 5 never appears in the output.
		 */
		@JumpTag(5)
		@JumpCollection(clazz = ArrayList.class, itemClazz = Byte.class, maxSize = 0)
		@JumpByte
		public List<Byte> none = Arrays.asList((byte) 9);
	}

	/**
	 * LTV puts the BER length first, and that length also covers the two tag bytes.
	 */
	@JumpTaggedStructure(tagSize = 2, limitation = JumpLimited.Limitation.BERTLV, order = JumpTaggedStructure.Order.LTV)
	public static class Ltv
	{
		@JumpTag(0x0A0B)
		@JumpBinary(dataLength = DataLength.INFINITE)
		public byte[] data = new byte[200];
	}

	@JumpTaggedStructure(limitation = JumpLimited.Limitation.ONE_BYTE_LENGTH)
	public static class TooLong
	{
		@JumpTag(1)
		@JumpBinary(dataLength = DataLength.INFINITE)
		public byte[] data = new byte[256];
	}

	@Test
	public void taggedStructuresInTlvAndLtvOrder() throws Exception
	{
		Tlv tlv = new Tlv();
		// Fields come out in tag order 1, 2, 4 rather than declaration order; the null optional
		// tag 3 and the zero-size tag 5 are left out, and each repeated item gets its own 04 01
		// entry.
		assertEquals("01 02 68 69 02 02 02 01 04 01 07 04 01 08", Wire.hex(tlv));
		// Input in another order, with an unknown tag 09 whose two bytes are skipped; the two
		// tag-4 entries are gathered into one list.
		Tlv res = Wire.read(Tlv.class, "04 01 07 09 02 FF FF 01 02 68 69 03 01 05 02 02 02 01 04 01 08");
		assertEquals(0x0102, res.number);
		assertEquals("hi", res.text);
		assertEquals(Byte.valueOf((byte) 5), res.optional);
		assertEquals(tlv.repeated, res.repeated);

		Ltv ltv = new Ltv();
		ltv.data[0] = 1;
		// Length 81 CA is 202, the two tag bytes plus 200 data bytes, then tag 0A 0B.
		assertTrue(Wire.hex(ltv).startsWith("81 CA 0A 0B 01 00"));
		assertArrayEquals(ltv.data, Wire.roundTrip(ltv).data);

		try {
			Wire.hex(new TooLong());
			fail("256 bytes in a one byte length");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has one byte length indicator"));
		}
		// text has no JumpOptional, so null is an error for it.
		tlv.text = null;
		try {
			Wire.hex(tlv);
			fail("null field that is not optional");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("is null but not marked as optional"));
		}
	}

	@JumpStructure(fields = {"cents"})
	public static class Amount
	{
		public double amount;

		@JumpInteger
		public int cents;

		// Runs before writing, so cents is set from amount.
		@JumpPreprocessor
		public void toCents()
		{
			cents = (int) Math.round(amount * 100);
		}

		// Runs after reading and rebuilds amount from cents.
		@JumpPostprocessor
		public void fromCents()
		{
			amount = cents / 100.0;
		}
	}

	@Test
	public void preprocessorRunsBeforeAndPostprocessorAfter() throws Exception
	{
		Amount obj = new Amount();
		obj.amount = 12.34;
		// 12.34 becomes 1234 = 0x04D2, written little-endian.
		assertEquals("D2 04 00 00", Wire.hex(obj));
		assertEquals(12.34, Wire.roundTrip(obj).amount, 0);
	}
}
