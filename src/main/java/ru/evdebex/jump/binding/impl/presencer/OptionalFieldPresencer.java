package ru.evdebex.jump.binding.impl.presencer;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.FieldPresencer;
import ru.evdebex.jump.buffer.BufferUnderflowException;

@FieldPresencer.SupportedConditions(JumpOptional.class)
public class OptionalFieldPresencer implements FieldPresencer {
	@Override
	public boolean needToBeMarshalled(Field field, Object structure, MarshallingContext context) throws JumpException {
		Object value = MarshallerImpl.getValue(field, structure);
		if (value == null) {
			// The flag is pushed as a side effect of the check, so each call while writing adds
			// one byte.
			context.getBuffer().push((byte) 0);
			return false;
		}
		context.getBuffer().push((byte) 1);
		return true;
	}

	@Override
	public boolean needToBeUnmarshalled(Field field, Object structure, MarshallingContext context)
			throws BufferUnderflowException {
		byte b = context.getBuffer().pop();
		return b != 0;
	}

	@Override
	public int getPriorityOrder() {
		return 20;
	}
}
