/*
 * Checks the wire format of scalar field types: each test fills an annotated class, compares the
 * hex string Wire produces with the expected bytes, then reads the bytes back or round-trips the
 * object. Multi-byte numbers are little-endian unless JumpByteOrder says otherwise. Error cases
 * assert on a fragment of the JumpException message, so these tests depend on that wording. Dates
 * and times are built in explicit zones through two helpers.
 */
package ru.evdebex.jump.binding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpBCD;
import ru.evdebex.jump.annotation.JumpBinary;
import ru.evdebex.jump.annotation.JumpBitmap;
import ru.evdebex.jump.annotation.JumpBoolean;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpByteOrder;
import ru.evdebex.jump.annotation.JumpDate;
import ru.evdebex.jump.annotation.JumpDouble;
import ru.evdebex.jump.annotation.JumpEnum;
import ru.evdebex.jump.annotation.JumpFloat;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpLong;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTime;
import ru.evdebex.jump.annotation.JumpTimestamp;
import ru.evdebex.jump.annotation.JumpUnsigned;
import ru.evdebex.jump.buffer.HexUtils;

public class ScalarTypesTest
{
	/**
	 * Fields in this order produce the 26-byte expectation below, and each default sits near the
	 * edge of its width, e.g. ub = 200 only fits when unsigned.
	 */
	@JumpStructure(fields = {"b", "ub", "s", "us", "i", "ui", "l", "bigEndian"})
	public static class Integers
	{
		@JumpByte
		public int b = -2;

		@JumpByte
		@JumpUnsigned
		public int ub = 200;

		@JumpShort
		public int s = -3;

		@JumpShort
		@JumpUnsigned
		public int us = 0xFFFE;

		@JumpInteger
		public long i = -4;

		@JumpInteger
		@JumpUnsigned
		public long ui = 0xFFFFFFFEL;

		@JumpLong
		public long l = -5;

		@JumpInteger
		@JumpByteOrder(littleEndian = false)
		public int bigEndian = 0x01020304;
	}

	@Test
	public void integersInEachWidthSignAndOrder() throws Exception
	{
		Integers obj = new Integers();
		// b FE, ub C8, s FD FF, us FE FF, i FC FF FF FF, ui FE FF FF FF, l FB then seven FF, and
		// finally the big-endian int.
		assertEquals("FE C8 FD FF FE FF FC FF FF FF FE FF FF FF FB FF FF FF FF FF FF FF 01 02 03 04", Wire.hex(obj));
		Integers res = Wire.roundTrip(obj);
		// Boxed Integer and Long values must match the field types exactly, because List.equals
		// compares each element with equals and an Integer never equals a Long.
		assertEquals(Arrays.asList(-2, 200, -3, 0xFFFE, -4L, 0xFFFFFFFEL, -5L, 0x01020304),
				Arrays.<Object>asList(res.b, res.ub, res.s, res.us, res.i, res.ui, res.l, res.bigEndian));
	}

	@Test
	public void integersOutsideTheirRangeAreRejected() throws Exception
	{
		// Each value is one past its range: signed byte -128..127, unsigned byte 0..255, signed
		// short up to 32767, unsigned short up to 65535, signed int up to 0x7FFFFFFF, unsigned int
		// up to 0xFFFFFFFF.
		String[] fields = {"b", "b", "ub", "s", "us", "i", "ui"};
		long[] values = {128, -129, 256, 32768, 65536, 0x80000000L, 0x100000000L};
		for (int k = 0; k < fields.length; k++) {
			Integers obj = new Integers();
			Field f = Integers.class.getField(fields[k]);
			// Field.set will not narrow a Long into an int field, so int fields get the value cast
			// to int, and the two long fields take the Long as is.
			f.set(obj, f.getType() == int.class ? (Object) (int) values[k] : (Object) values[k]);
			try {
				Wire.hex(obj);
				fail(fields[k] + " = " + values[k]);
			} catch (JumpException e) {
				// Only the word exceeds is asserted, so the rest of the message may name the field
				// and limit in any form.
				assertTrue(e.getMessage(), e.getMessage().contains("exceeds"));
			}
		}
	}

	@JumpStructure(fields = {"flag", "f", "d", "bigEndian"})
	public static class Reals
	{
		@JumpBoolean
		public boolean flag = true;

		@JumpFloat
		public float f = 1.5f;

		@JumpDouble
		public double d = -2.25;

		@JumpFloat
		@JumpByteOrder(littleEndian = false)
		public Float bigEndian = 1.0f;
	}

	@Test
	public void booleanFloatAndDouble() throws Exception
	{
		// flag 01, 1.5f as 00 00 C0 3F, -2.25 as eight bytes ending 02 C0, then 1.0f big-endian as
		// 3F 80 00 00.
		assertEquals("01 00 00 C0 3F 00 00 00 00 00 00 02 C0 3F 80 00 00", Wire.hex(new Reals()));
		// The first byte is 02 here, and it still reads as true.
		Reals res = Wire.read(Reals.class, "02 00 00 C0 3F 00 00 00 00 00 00 02 C0 3F 80 00 00");
		assertTrue(res.flag);
		assertEquals(1.5f, res.f, 0);
		assertEquals(-2.25, res.d, 0);
		assertEquals(1.0f, res.bigEndian, 0);
	}

	/**
	 * Twelve zero bytes; only the length prefixes matter for the BCD cases.
	 */
	static final byte[] TWELVE = new byte[12];

	@JumpStructure(fields = {"one", "twoLe", "twoBe", "four", "bcd1", "bcd2", "bcd3", "ber", "cut", "padded", "ztd", "ztd2", "rest"})
	public static class Lengths
	{
		@JumpBinary(dataLength = DataLength.ONE_BYTE_LENGTH)
		public byte[] one = {1};

		@JumpBinary(dataLength = DataLength.TWO_BYTES_LITTLE_ENDIAN_LENGTH)
		public byte[] twoLe = {2};

		@JumpBinary(dataLength = DataLength.TWO_BYTES_BIG_ENDIAN_LENGTH)
		public byte[] twoBe = {3};

		@JumpBinary(dataLength = DataLength.FOUR_BYTES_BIG_ENDIAN_LENGTH)
		public byte[] four = {4};

		// The length 12 is written as BCD digits, 0x12, not as binary 0x0C.
		@JumpBinary(dataLength = DataLength.ONE_BCD)
		public byte[] bcd1 = TWELVE;

		@JumpBinary(dataLength = DataLength.TWO_BCD)
		public byte[] bcd2 = TWELVE;

		@JumpBinary(dataLength = DataLength.THREE_BCD)
		public byte[] bcd3 = TWELVE;

		@JumpBinary(dataLength = DataLength.BERTLV)
		public byte[] ber = {5};

		// Fixed width 3: longer text is cut to abc, and shorter text is padded with spaces.
		@JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 3)
		public String cut = "abcd";

		@JumpString(dataLength = DataLength.FIXED_LENGTH, maxSize = 3)
		public String padded = "a";

		// UTF-8 encodes U+044F as D1 8F, and one zero byte ends the string.
		@JumpString(dataLength = DataLength.ONE_BYTE_ZTD, encoding = "UTF-8")
		public String ztd = "\u044f";

		// Two zero bytes end the data, so the single 00 inside it survives the round trip.
		@JumpBinary(dataLength = DataLength.TWO_BYTE_ZTD)
		public byte[] ztd2 = {0x41, 0, 0x42};

		// No length: the string takes the rest of the buffer, so it sits last.
		@JumpString(dataLength = DataLength.INFINITE)
		public String rest = "end";
	}

	@Test
	public void stringsAndBinariesInEachDataLength() throws Exception
	{
		String twelve = HexUtils.toHex(TWELVE);
		// Prefixes in field order: one byte, two little-endian, two big-endian, four big-endian,
		// then 12 as BCD in one, two and three bytes, a short BER length 01, two fixed-width
		// strings with no prefix, and the two terminated fields.
		String expected = "01 01" + " 01 00 02" + " 00 01 03" + " 00 00 00 01 04"
				+ " 12 " + twelve + " 00 12 " + twelve + " 00 00 12 " + twelve
				+ " 01 05" + " 61 62 63" + " 61 20 20" + " D1 8F 00" + " 41 00 42 00 00" + " 65 6E 64";
		Lengths obj = new Lengths();
		assertEquals(expected, Wire.hex(obj));

		Lengths res = Wire.roundTrip(obj);
		assertArrayEquals(new byte[] {4}, res.four);
		assertArrayEquals(TWELVE, res.bcd3);
		assertArrayEquals(new byte[] {5}, res.ber);
		assertEquals("abc", res.cut);
		// Padding is not stripped on read, so the field comes back as a followed by two spaces.
		assertEquals("a  ", res.padded);
		assertEquals("\u044f", res.ztd);
		assertArrayEquals(obj.ztd2, res.ztd2);
		assertEquals("end", res.rest);
	}

	@JumpStructure(fields = {"data"})
	public static class BerBinary
	{
		@JumpBinary(dataLength = DataLength.BERTLV)
		public byte[] data;
	}

	@JumpStructure(fields = {"text"})
	public static class BadCharset
	{
		@JumpString(dataLength = DataLength.INFINITE, encoding = "NO-SUCH-CHARSET")
		public String text = "x";
	}

	@JumpStructure(fields = {"one"})
	public static class OneByteLength
	{
		@JumpBinary(dataLength = DataLength.ONE_BYTE_LENGTH)
		public byte[] one = new byte[256];
	}

	@Test
	public void berTlvLongFormAndLengthErrors() throws Exception
	{
		BerBinary ber = new BerBinary();
		ber.data = new byte[200];
		// 200 is over 127, so BER uses the long form 81 C8: 0x81 says one length byte follows,
		// holding 200.
		assertTrue(Wire.hex(ber).startsWith("81 C8 00"));
		ber.data = new byte[300];
		// 300 = 0x012C needs two bytes, hence 82 01 2C.
		assertTrue(Wire.hex(ber).startsWith("82 01 2C 00"));
		assertEquals(300, Wire.roundTrip(ber).data.length);
		try {
			// A first byte of 0x84 announces four length bytes, which reading rejects with the
			// message below.
			Wire.read(BerBinary.class, "84 00 00 00 01 00");
			fail("four length bytes");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Only 1,2,3 and 4 bytes for BERTLV"));
		}
		try {
			// 256 bytes cannot be counted in one length byte, whose maximum is 255.
			Wire.hex(new OneByteLength());
			fail("256 bytes in a one byte length");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("has one byte length indicator"));
		}
		try {
			Wire.hex(new BadCharset());
			fail("unknown charset");
		} catch (JumpException e) {
			assertEquals("Unknown charset: NO-SUCH-CHARSET", e.getMessage());
		}
	}

	/**
	 * Wire values come from the annotation, not Enum.ordinal(): RED is 3 and GREEN is 0x0102,
	 * which needs at least a two-byte size.
	 */
	public enum Color
	{
		@JumpEnum.Ordinal(3)
		RED,
		@JumpEnum.Ordinal(0x0102)
		GREEN
	}

	public static class Flags
	{
		/**
		 * Bit 0 lands in the top bit of the first byte (0x80), and bit 9 in 0x40 of the second
		 * byte.
		 */
		@JumpBitmap.Bit(0)
		public boolean first;

		@JumpBitmap.Bit(9)
		public Boolean tenth;

		@JumpBitmap.Bit(15)
		public boolean last;
	}

	@JumpStructure(fields = {"bcd", "oddBcd", "flags", "bigFlags", "tiny", "small", "large"})
	public static class Coded
	{
		// Six nibbles hold six decimal digits in three bytes: 123456 becomes 12 34 56.
		@JumpBCD(nibbles = 6)
		public int bcd = 123456;

		// Three nibbles round up to two bytes with a leading zero nibble: 123 becomes 01 23.
		@JumpBCD(nibbles = 3)
		public short oddBcd = 123;

		@JumpBitmap(size = 2)
		public Flags flags = new Flags();

		// With this byte order the two bitmap bytes come out reversed: bits 0 and 15 give 01 80
		// rather than 80 01.
		@JumpBitmap(size = 2)
		@JumpByteOrder(littleEndian = false)
		public Flags bigFlags = new Flags();

		// The default size is one byte, so RED goes out as 03.
		@JumpEnum
		public Color tiny = Color.RED;

		@JumpEnum(dataSize = DataSize.SMALL)
		public Color small = Color.GREEN;

		@JumpEnum(dataSize = DataSize.LARGE)
		@JumpByteOrder(littleEndian = false)
		public Color large = Color.GREEN;
	}

	@Test
	public void bcdBitmapAndEnum() throws Exception
	{
		Coded obj = new Coded();
		obj.flags.first = true;
		obj.flags.tenth = true;
		obj.bigFlags.first = true;
		obj.bigFlags.tenth = false;
		obj.bigFlags.last = true;
		// bcd 12 34 56, oddBcd 01 23, flags 80 40, bigFlags 01 80, tiny 03, small 0x0102
		// little-endian as 02 01, and large big-endian in four bytes as 00 00 01 02.
		assertEquals("12 34 56 01 23 80 40 01 80 03 02 01 00 00 01 02", Wire.hex(obj));

		Coded res = Wire.roundTrip(obj);
		assertEquals(123456, res.bcd);
		assertEquals(123, res.oddBcd);
		assertEquals(Arrays.asList(true, true, false), Arrays.asList(res.flags.first, res.flags.tenth, res.flags.last));
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(res.bigFlags.first, res.bigFlags.tenth, res.bigFlags.last));
		assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.GREEN), Arrays.asList(res.tiny, res.small, res.large));
	}

	@JumpStructure(fields = {"value"})
	public static class TooManyNibbles
	{
		// Three nibbles take two bytes, that is four nibbles, and a Byte is too narrow for that.
		@JumpBCD(nibbles = 3)
		public Byte value = 1;
	}

	@JumpStructure(fields = {"bcd"})
	public static class BcdOverflow
	{
		// 10000 has five digits, one more than four nibbles hold.
		@JumpBCD(nibbles = 4)
		public int bcd = 10000;
	}

	@JumpStructure(fields = {"color"})
	public static class OneColor
	{
		@JumpEnum
		public Color color;
	}

	@Test
	public void bcdAndEnumErrors() throws Exception
	{
		try {
			Wire.hex(new TooManyNibbles());
			fail("byte for 4 nibbles");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not enough for 4 nibbles"));
		}
		try {
			Wire.hex(new BcdOverflow());
			fail("10000 in 4 nibbles");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exceeds 4 BCD nibbles"));
		}
		// Reading maps the wire value 03 back to RED; 04 matches no annotated ordinal.
		assertEquals(Color.RED, Wire.read(OneColor.class, "03").color);
		try {
			Wire.read(OneColor.class, "04");
			fail("no constant with ordinal 4");
		} catch (JumpException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Enum constant with ordinal 4 not found"));
		}
	}

	/**
	 * A fixed zone three hours ahead of UTC, so a late-evening UTC time falls on the next day
	 * here.
	 */
	static final String ZONE = "GMT+03:00";

	@JumpStructure(fields = {"days", "intDays", "shortBcd", "longBcd", "fullBcd", "ymd", "monthFirst"})
	public static class Dates
	{
		@JumpDate
		public Date days;

		@JumpDate(type = JumpDate.Type.INT)
		public Date intDays;

		@JumpDate(type = JumpDate.Type.SHORT_BCD, timeZone = ZONE)
		public Date shortBcd;

		@JumpDate(type = JumpDate.Type.LONG_BCD, timeZone = ZONE)
		public Date longBcd;

		@JumpDate(type = JumpDate.Type.FULL_BCD, timeZone = ZONE)
		public java.sql.Date fullBcd;

		@JumpDate(type = JumpDate.Type.FULL_BCD_YMD, timeZone = ZONE)
		public Date ymd;

		@JumpDate(type = JumpDate.Type.LONG_BCD, timeZone = ZONE, monthFirst = true)
		public Date monthFirst;
	}

	/**
	 * Builds an instant from wall-clock fields in UTC, with months counted from 1.
	 */
	private static Date utc(int year, int month, int day, int hour, int minute, int second, int millis)
	{
		return zoned("UTC", year, month, day, hour, minute, second, millis);
	}

	private static Date zoned(String zone, int year, int month, int day, int hour, int minute, int second, int millis)
	{
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(zone));
		// clear() drops the current time the new calendar starts with, so only the fields set
		// below count.
		cal.clear();
		// Calendar months are zero-based, hence month - 1.
		cal.set(year, month - 1, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, millis);
		return cal.getTime();
	}

	@Test
	public void datesInEachTypeWithTimeZone() throws Exception
	{
		// 22:30 UTC on 5 March 2024 is already 6 March in GMT+3
		Date date = utc(2024, 3, 5, 22, 30, 0, 0);
		Dates obj = new Dates();
		obj.days = obj.intDays = obj.shortBcd = obj.longBcd = obj.ymd = obj.monthFirst = date;
		obj.fullBcd = new java.sql.Date(date.getTime());
		// days 4B 4D is day 19787 since 1970-01-01 as a little-endian short, which is 5 March in
		// UTC, and intDays is the same count in four bytes. The BCD forms use the GMT+3 date, 6
		// March: 06 03, 06 03 24 and 06 03 20 24, then the year-first 20 24 06 03 and the
		// month-first 03 06 24.
		assertEquals("4B 4D 4B 4D 00 00 06 03 06 03 24 06 03 20 24 20 24 06 03 03 06 24", Wire.hex(obj));

		Dates res = Wire.roundTrip(obj);
		// Day counts lose the time of day and come back as UTC midnight of 5 March.
		assertEquals(utc(2024, 3, 5, 0, 0, 0, 0), res.days);
		assertEquals(utc(2024, 3, 5, 0, 0, 0, 0), res.intDays);
		// BCD dates come back as midnight of 6 March in GMT+3.
		Date midnight = zoned(ZONE, 2024, 3, 6, 0, 0, 0, 0);
		assertEquals(midnight, res.longBcd);
		assertEquals(midnight.getTime(), res.fullBcd.getTime());
		assertEquals(midnight, res.ymd);
		assertEquals(midnight, res.monthFirst);
		// SHORT_BCD has no year, so only the month (2 is March, zero-based), the day and the hour
		// are checked.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(ZONE));
		cal.setTime(res.shortBcd);
		assertEquals(Arrays.asList(2, 6, 0), Arrays.asList(cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY)));
	}

	@JumpStructure(fields = {"seconds", "millis", "bcd", "stamp", "stampMillis", "stampBcd"})
	public static class Times
	{
		@JumpTime(precision = JumpTime.Type.SECONDS)
		public Time seconds;

		@JumpTime(precision = JumpTime.Type.MILLISECONDS)
		public Time millis;

		@JumpTime(precision = JumpTime.Type.BCD, timeZone = ZONE)
		public Time bcd;

		@JumpTimestamp
		public Timestamp stamp;

		@JumpTimestamp(type = JumpTimestamp.Type.MILLISECONDS)
		public Date stampMillis;

		@JumpTimestamp(type = JumpTimestamp.Type.BCD_LONG, timeZone = ZONE)
		public Date stampBcd;
	}

	@Test
	public void timesAndTimestampsInEachPrecision() throws Exception
	{
		// 01:02:04.500 UTC, which is 04:02:04.500 in GMT+3.
		Date moment = utc(2024, 3, 5, 1, 2, 4, 500);
		Times obj = new Times();
		obj.seconds = obj.millis = obj.bcd = new Time(moment.getTime());
		obj.stamp = new Timestamp(moment.getTime());
		obj.stampMillis = obj.stampBcd = moment;
		// millis D4 D4 38 00 is 3724500 ms since midnight, bcd 04 02 04 is the GMT+3 time, stamp
		// 0C 6F E6 65 is 1709600524 seconds since the epoch, stampMillis holds 1709600524500 in
		// eight bytes, and stampBcd is 20 24 03 05 04 02 04 in GMT+3.
		assertEquals("46 07 D4 D4 38 00 04 02 04 0C 6F E6 65 D4 C8 21 0C 8E 01 00 00 20 24 03 05 04 02 04", Wire.hex(obj));

		Times res = Wire.roundTrip(obj);
		// Time fields keep only the time of day on the epoch date, and the seconds form also drops
		// the 500 ms.
		assertEquals(utc(1970, 1, 1, 1, 2, 4, 0).getTime(), res.seconds.getTime());
		assertEquals(utc(1970, 1, 1, 1, 2, 4, 500).getTime(), res.millis.getTime());
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(ZONE));
		cal.setTime(res.bcd);
		assertEquals(Arrays.asList(4, 2, 4), Arrays.asList(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
		// Seconds and BCD timestamps drop the milliseconds, while the MILLISECONDS form keeps
		// them.
		assertEquals(moment.getTime() - 500, res.stamp.getTime());
		assertEquals(moment, res.stampMillis);
		assertEquals(moment.getTime() - 500, res.stampBcd.getTime());
	}
}
