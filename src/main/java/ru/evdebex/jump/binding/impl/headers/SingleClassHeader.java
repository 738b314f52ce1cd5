package ru.evdebex.jump.binding.impl.headers;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.HeaderMarshaller;

/**
 * Writes and reads no bytes. Both directions just set the root class to the one given at
 * construction.
 */
public class SingleClassHeader implements HeaderMarshaller {
	private Class<?> clazz;

	public SingleClassHeader(Class<?> clazz) {
		this.clazz = clazz;
	}

	@Override
	public void marshallHeader(MarshallingContext context) throws JumpException {
		context.setRootClass(clazz);
	}

	@Override
	public void unmarshallHeader(MarshallingContext context) throws JumpException {
		context.setRootClass(clazz);
	}
}
