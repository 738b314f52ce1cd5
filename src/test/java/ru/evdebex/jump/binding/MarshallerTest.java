/*
 * Tests the public Marshaller factories and registration hooks by writing annotated classes to hex
 * strings through the Wire helper and reading them back. The single-class marshaller writes only
 * the fields. The multi-class ones put a root id before the fields, with a width and byte order
 * chosen at the factory, and the versioned ones put a two-byte version before that. A custom type
 * marshaller and a field presencer registered through static calls are then used by plain Wire
 * calls that take no marshaller.
 */
package ru.evdebex.jump.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.ByteOrder;

import org.junit.Test;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataLength;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpByte;
import ru.evdebex.jump.annotation.JumpInteger;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.annotation.JumpShort;
import ru.evdebex.jump.annotation.JumpString;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpVersion;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.impl.types.StructureMarshaller;
import ru.evdebex.jump.binding.spi.FieldPresencer;
import ru.evdebex.jump.binding.spi.JumpType;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

public class MarshallerTest
{
	/**
	 * Root id 0x42 is what a multi-class marshaller writes before the fields and looks up on
	 * reading; the single-class marshaller leaves it out.
	 */
	@JumpRoot(id = 0x42)
	@JumpStructure(fields = {"number", "text"})
	public static class Message
	{
		@JumpInteger
		public int number;

		// One length byte comes before the string bytes, so "hi" goes out as 02 68 69.
		@JumpString(dataLength = DataLength.ONE_BYTE_LENGTH)
		public String text;
	}

	@JumpRoot(id = 7)
	@JumpStructure(fields = {"value"})
	public static class Other
	{
		@JumpByte
		public byte value;
	}

	/**
	 * Same layout as Other but with no root id, used to show that multi-class marshallers refuse
	 * it.
	 */
	@JumpStructure(fields = {"value"})
	public static class NotRoot
	{
		@JumpByte
		public byte value;
	}

	@JumpRoot(id = 3)
	@JumpStructure(fields = {"number", "old", "added"})
	public static class Evolving
	{
		@JumpByte
		public byte number;

		// Written only when the version is at most 1, while added is written only from version 2;
		// the boxed types let a skipped field read back as null.
		@JumpVersion(upTo = 1)
		@JumpShort
		public Short old;

		@JumpVersion(since = 2)
		@JumpInteger
		public Integer added;
	}

	private static Message message(int number, String text)
	{
		Message m = new Message();
		m.number = number;
		m.text = text;
		return m;
	}

	@Test
	public void singleClassMarshallerRoundTripsToBufferAndStream() throws Exception
	{
		// No header at all: int 5 as four little-endian bytes 05 00 00 00, then length 02 and the
		// ASCII bytes of hi.
		Marshaller marshaller = Marshaller.createSingleClassMarshaller(Message.class);
		assertEquals("05 00 00 00 02 68 69", Wire.hex(marshaller, message(5, "hi")));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The stream overload writes the same bytes, which the buffer-based unmarshal reads back.
		marshaller.marshall(message(5, "hi"), stream);
		Message res = (Message) marshaller.unmarshal(new FifoBuffer(stream.toByteArray()));
		assertEquals(5, res.number);
		assertEquals("hi", res.text);
	}

	@Test
	public void multiClassMarshallerPicksRootByIdInEachWidth() throws Exception
	{
		Marshaller marshaller = Marshaller.createMultiClassMarshaller(Message.class, Other.class);
		Other other = new Other();
		other.value = 9;
		// The default header is root id 7 in two little-endian bytes, 07 00, followed by the byte
		// 09.
		assertEquals("07 00 09", Wire.hex(marshaller, other));
		assertEquals(9, ((Other) Wire.read(marshaller, "07 00 09")).value);

		// Expected headers for root id 0x42 at TINY, SMALL and LARGE width, in big-endian order.
		String[] headers = {"42", "00 42", "00 00 00 42"};
		DataSize[] sizes = {DataSize.TINY, DataSize.SMALL, DataSize.LARGE};
		for (int i = 0; i < sizes.length; i++) {
			marshaller = Marshaller.createMultiClassMarshaller(sizes[i], ByteOrder.BIG_ENDIAN, Other.class, Message.class);
			String bytes = Wire.hex(marshaller, message(1, ""));
			// Only the header changes with width and order: the int field still writes 01 00 00 00
			// little-endian, and the empty string is just its 00 length byte.
			assertEquals(headers[i] + " 01 00 00 00 00", bytes);
			assertEquals(1, ((Message) Wire.read(marshaller, bytes)).number);
		}
	}

	@Test
	public void multiClassMarshallerErrors() throws Exception
	{
		Marshaller marshaller = Marshaller.createMultiClassMarshaller(Message.class, Other.class);
		try {
			// Id 8 (08 00) is not among the listed roots.
			Wire.read(marshaller, "08 00 01");
			fail("unknown id");
		} catch (JumpException e) {
			assertEquals("Class with id 8 not found", e.getMessage());
		}
		NotRoot notRoot = new NotRoot();
		try {
			marshaller.marshall(notRoot, new FifoBuffer());
			fail("root without JumpRoot");
		} catch (JumpException e) {
			assertEquals("Marshalling root class has no JumpRoot annotation", e.getMessage());
		}
		try {
			// The expected failure comes from listing NotRoot, whose class name appears in the
			// message.
			Wire.read(Marshaller.createMultiClassMarshaller(NotRoot.class, Other.class), "07 00 01");
			fail("listed class without JumpRoot");
		} catch (JumpException e) {
			assertEquals("Class '" + NotRoot.class.getName() + "' has no JumptRoot annotation", e.getMessage());
		}
	}

	@Test
	public void versionedMarshallersWriteVersionAndReadByIt() throws Exception
	{
		Evolving obj = new Evolving();
		obj.number = 1;
		obj.old = 0x0203;
		obj.added = 0x04050607;
		// Version 1 gives 01 00, then number 01 and old as 03 02; added is left out because it
		// starts at version 2.
		String v1 = Wire.hex(Marshaller.createVersionedSingleClassMarshaller(1, Evolving.class), obj);
		assertEquals("01 00 01 03 02", v1);
		// Version 2 writes 02 00, root id 03 00 and number 01, skips old, and writes added
		// little-endian as 07 06 05 04.
		assertEquals("02 00 03 00 01 07 06 05 04", Wire.hex(Marshaller.createVersionedMultiClassMarshaller(2, Evolving.class), obj));

		// The version-2 marshaller applies the version 1 found in the bytes, so old is read and
		// added stays null.
		Evolving res = (Evolving) Wire.read(Marshaller.createVersionedSingleClassMarshaller(2, Evolving.class), v1);
		assertEquals(Short.valueOf((short) 0x0203), res.old);
		assertNull(res.added);
	}

	/**
	 * Custom type annotation: the JumpType meta-annotation and runtime retention let the binding
	 * find it on a field and hand the field to DigitMarshaller.
	 */
	@JumpType
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JumpDigit {
	}

	/**
	 * Condition naming another field of the same structure; runtime retention is needed for the
	 * reflective lookup in PositivePresencer.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JumpIfPositive {
		String field();
	}

	/** Writes a number 0..9 as its ASCII digit. */
	@TypeMarshaller.SupportedTypes(JumpDigit.class)
	public static class DigitMarshaller implements TypeMarshaller
	{
		@Override
		public void marshall(Field field, Object value, MarshallingContext ctx)
		{
			// Value 7 becomes '0' + 7 = 0x37.
			ctx.getBuffer().push((byte) ('0' + (Integer) value));
		}

		@Override
		public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext ctx) throws BufferUnderflowException
		{
			// Inverse of marshall: 0x37 minus '0' gives 7, boxed as an Integer to match the digit
			// field.
			return ctx.getBuffer().pop() - '0';
		}
	}

	@FieldPresencer.SupportedConditions(JumpIfPositive.class)
	public static class PositivePresencer implements FieldPresencer
	{
		@Override
		public boolean needToBeMarshalled(Field field, Object structure, MarshallingContext context) throws JumpException
		{
			return check(field, structure);
		}

		@Override
		public boolean needToBeUnmarshalled(Field field, Object structure, MarshallingContext context) throws JumpException
		{
			return check(field, structure);
		}

		/**
		 * Finds the named field on the structure's runtime class and tests its numeric value; on
		 * reading this works because count comes before digit in the field order, so count is
		 * already filled.
		 */
		private boolean check(Field field, Object structure) throws JumpException
		{
			String name = field.getAnnotation(JumpIfPositive.class).field();
			return ((Number) MarshallerImpl.getValue(MarshallerImpl.getField(structure.getClass(), name), structure)).intValue() > 0;
		}

		// The same priority as OptionalFieldPresencer: both must stay registered.
		@Override
		public int getPriorityOrder()
		{
			return 20;
		}
	}

	/**
	 * Inherits the behaviour but not the SupportedConditions annotation, which registration looks
	 * for on this class and so rejects it.
	 */
	public static class UnmarkedPresencer extends PositivePresencer
	{
	}

	/**
	 * Tagged but not a root, so Wire calls that take only the class or object can handle it, and
	 * getTagId returns 12.
	 */
	@JumpTag(12)
	@JumpStructure(fields = {"count", "digit"})
	public static class Custom
	{
		@JumpByte
		public byte count;

		@JumpIfPositive(field = "count")
		@JumpDigit
		public Integer digit;
	}

	@Test
	public void registeredMarshallerAndPresencerAreUsed() throws Exception
	{
		// Both registrations are static calls, so the later Wire calls in this test find the digit
		// marshaller and the presencer.
		Marshaller.registerMarshaller(DigitMarshaller.class);
		Marshaller.registerPresencer(PositivePresencer.class);

		Custom obj = new Custom();
		obj.count = 1;
		obj.digit = 7;
		// count 1 is positive, so digit is written as 0x37.
		assertEquals("01 37", Wire.hex(obj));
		assertEquals(Integer.valueOf(7), Wire.roundTrip(obj).digit);
		obj.count = 0;
		// With count 0 the presencer skips digit when writing and when reading, leaving it null.
		assertEquals("00", Wire.hex(obj));
		assertNull(Wire.read(Custom.class, "00").digit);

		assertEquals(12, Marshaller.getTagId(obj));
	}

	@Test
	public void registrationAndTagIdErrors()
	{
		try {
			Marshaller.registerMarshaller(StructureMarshaller.class);
			fail("no @SupportedTypes");
		} catch (IllegalArgumentException e) {
			assertEquals("No annotation @SupportedTypes found", e.getMessage());
		}
		try {
			Marshaller.registerPresencer(UnmarkedPresencer.class);
			fail("no @SupportedConditions");
		} catch (IllegalArgumentException e) {
			// expected
		}
		try {
			// Other has JumpRoot but no JumpTag, which getTagId rejects.
			Marshaller.getTagId(new Other());
			fail("no @JumpTag");
		} catch (IllegalArgumentException e) {
			assertEquals("Not a tagged object", e.getMessage());
		}
	}
}
