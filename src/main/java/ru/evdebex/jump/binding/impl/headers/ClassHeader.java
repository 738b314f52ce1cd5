package ru.evdebex.jump.binding.impl.headers;

import java.nio.ByteOrder;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpRoot;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.HeaderMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;

public class ClassHeader implements HeaderMarshaller {
	/**
	 * Candidates are searched in array order during unmarshalling and the first matching JumpRoot
	 * id wins, so a duplicate id hides every later class that carries it.
	 */
	private Class<?>[] marshallingClasses;
	private DataSize idSize;
	private ByteOrder idByteOrder;

	public ClassHeader(DataSize idSize, ByteOrder idByteOrder, Class<?> ... marshallingClasses) {
		this.marshallingClasses = marshallingClasses;
		this.idSize = idSize;
		this.idByteOrder = idByteOrder;
	}

	/**
	 * Uses SMALL two byte ID and LITTLE_ENDIAN byte order for ID.
	 */
	public ClassHeader(Class<?> ... marshallingClasses) {
		this(DataSize.SMALL, ByteOrder.LITTLE_ENDIAN, marshallingClasses);
	}

	@Override
	public void marshallHeader(MarshallingContext context) throws JumpException {
		BinaryPacker packer = new BinaryPacker(context.getBuffer(), idByteOrder);
		// Uses the root class the context already holds; the class must carry JumpRoot or nothing
		// is written.
		JumpRoot root = context.getRootClass().getAnnotation(JumpRoot.class);
		if (root == null)
			throw new JumpException("Marshalling root class has no JumpRoot annotation");

		switch (idSize) {
		case TINY:
			packer.pushUnsignedByte(root.id());
			break;
		case SMALL:
			packer.pushUnsignedShort(root.id());
			break;
		case LARGE:
			packer.pushUnsignedInt(root.id());
			break;
		default:
			throw new JumpException("Illegal class id size");
		}
	}

	@Override
	public void unmarshallHeader(MarshallingContext context) throws JumpException {
		BinaryPacker unpacker = new BinaryPacker(context.getBuffer(), idByteOrder);
		int classId;
		try {
			switch (idSize) {
			case TINY:
				classId = unpacker.popUnsignedByte();
				break;
			case SMALL:
				classId = unpacker.popUnsignedShort();
				break;
			case LARGE:
				classId = unpacker.popInt();
				break;
			default:
				throw new JumpException("Illegal class id size");
			}
		} catch (BufferUnderflowException e) {
			throw new JumpException("Buffer underflow", e);
		}

		// Each class up to the match is checked for JumpRoot, so one unannotated class earlier in
		// the array fails the lookup even when a later class would match.
		for (Class<?> c : marshallingClasses) {
			if (!c.isAnnotationPresent(JumpRoot.class))
				throw new JumpException(String.format("Class '%s' has no JumptRoot annotation", c.getName()));

			if (c.getAnnotation(JumpRoot.class).id() == classId) {
				context.setRootClass(c);
				return;
			}
		}
		throw new JumpException(String.format("Class with id %d not found", classId));
	}
}
