/*
 * Runs several header marshallers as one by passing the same context to each in array order, so
 * each element reads or writes its own part of the header in turn, in both directions.
 */
package ru.evdebex.jump.binding.impl.headers;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.HeaderMarshaller;

public class ChainedHeaderMarshaller implements HeaderMarshaller {
	private HeaderMarshaller[] chain;
	
	public ChainedHeaderMarshaller(HeaderMarshaller ...chain) {
		this.chain = chain;
	}

	@Override
	public void marshallHeader(MarshallingContext context) throws JumpException {
		for(HeaderMarshaller m : chain) m.marshallHeader(context);
	}

	@Override
	public void unmarshallHeader(MarshallingContext context) throws JumpException {
		for(HeaderMarshaller m : chain) m.unmarshallHeader(context);
	}
}
