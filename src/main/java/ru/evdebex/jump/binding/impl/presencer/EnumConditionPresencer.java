package ru.evdebex.jump.binding.impl.presencer;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpEnumCondition;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.impl.types.EnumMarshaller;
import ru.evdebex.jump.binding.spi.FieldPresencer;

@FieldPresencer.SupportedConditions(JumpEnumCondition.class)
public class EnumConditionPresencer implements FieldPresencer {
	@Override
	public int getPriorityOrder() {
		return 12;
	}

	@Override
	public boolean needToBeMarshalled(Field field, Object structure, MarshallingContext context) throws JumpException {
		return check(field, structure);
	}

	@Override
	public boolean needToBeUnmarshalled(Field field, Object structure, MarshallingContext context)
			throws JumpException {
		return check(field, structure);
	}

	private boolean check(Field field, Object structure) throws JumpException {
		JumpEnumCondition condition = field.getAnnotation(JumpEnumCondition.class);
		Field checkField = MarshallerImpl.getField(structure.getClass(), condition.field());
		Object value = MarshallerImpl.getValue(checkField, structure);
		// The ordinal comes from EnumMarshaller.getOrdinal, so it follows that class's numbering;
		// for example, annotation ordinal 2 with a value whose ordinal is 2 gives true, or false
		// when invert is set.
		boolean result = condition.ordinal() == EnumMarshaller.getOrdinal(value);
		if (condition.invert())
			result = !result;
		return result;
	}
}
