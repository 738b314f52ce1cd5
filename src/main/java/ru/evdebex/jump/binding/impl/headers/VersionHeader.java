package ru.evdebex.jump.binding.impl.headers;

import java.nio.ByteOrder;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.HeaderMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

public class VersionHeader implements HeaderMarshaller {
	private int version;

	public VersionHeader(int version) {
		this.version = version;
	}

	@Override
	public void marshallHeader(MarshallingContext context) {
		BinaryPacker packer = new BinaryPacker(context.getBuffer(), ByteOrder.LITTLE_ENDIAN);
		packer.pushUnsignedShort(version);
		context.setVersion(version);
	}

	@Override
	public void unmarshallHeader(MarshallingContext context) throws JumpException {
		BinaryPacker unpacker = new BinaryPacker(context.getBuffer(), ByteOrder.LITTLE_ENDIAN);
		try {
			// A BufferUnderflowException from the read is rethrown as JumpException, the only
			// checked type this method declares.
			context.setVersion(unpacker.popUnsignedShort());
		} catch (BufferUnderflowException e) {
			throw new JumpException("Buffer underflow", e);
		}
	}
}
