/*
 * Test helper that marshals an object into a FifoBuffer and returns its bytes as hex, or
 * unmarshals a buffer built from hex back into an object. The class-based overloads build a
 * single-class marshaller for each call, and roundTrip chains the two so a value can be checked
 * against its own copy.
 */
package ru.evdebex.jump.binding;

import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.buffer.HexUtils;

/**
 * Marshals through a marshaller, by default the single-class marshaller of a class, and shows the
 * bytes as hex.
 */
final class Wire
{
	static String hex(Marshaller marshaller, Object obj) throws Exception
	{
		FifoBuffer out = new FifoBuffer();
		marshaller.marshall(obj, out);
		return HexUtils.toHex(out.toByteArray());
	}

	static Object read(Marshaller marshaller, String hex) throws Exception
	{
		return marshaller.unmarshal(new FifoBuffer(HexUtils.fromHex(hex)));
	}

	static String hex(Object obj) throws Exception
	{
		return hex(Marshaller.createSingleClassMarshaller(obj.getClass()), obj);
	}

	static <T> T read(Class<T> clazz, String hex) throws Exception
	{
		return clazz.cast(read(Marshaller.createSingleClassMarshaller(clazz), hex));
	}

	static <T> T roundTrip(T obj) throws Exception
	{
		// getClass yields a wildcard class of the erased type, so the result of read needs this
		// unchecked cast back to T.
		@SuppressWarnings("unchecked")
		T res = (T) read(obj.getClass(), hex(obj));
		return res;
	}
}
