package ru.evdebex.jump.binding;

import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.buffer.HexUtils;

/**
 * Marshals through the single-class marshaller of a class and shows the bytes as hex.
 */
final class Wire
{
	static String hex(Object obj) throws Exception
	{
		FifoBuffer out = new FifoBuffer();
		Marshaller.createSingleClassMarshaller(obj.getClass()).marshall(obj, out);
		return HexUtils.toHex(out.toByteArray());
	}

	static <T> T read(Class<T> clazz, String hex) throws Exception
	{
		return clazz.cast(Marshaller.createSingleClassMarshaller(clazz).unmarshal(new FifoBuffer(HexUtils.fromHex(hex))));
	}

	static <T> T roundTrip(T obj) throws Exception
	{
		@SuppressWarnings("unchecked")
		T res = (T) read(obj.getClass(), hex(obj));
		return res;
	}
}
