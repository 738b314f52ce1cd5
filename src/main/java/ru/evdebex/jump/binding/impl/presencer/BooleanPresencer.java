package ru.evdebex.jump.binding.impl.presencer;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpBooleanCondition;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.FieldPresencer;

@FieldPresencer.SupportedConditions(JumpBooleanCondition.class)
public class BooleanPresencer implements FieldPresencer {
	@Override
	public int getPriorityOrder() {
		return 13;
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
		JumpBooleanCondition condition = field.getAnnotation(JumpBooleanCondition.class);
		Field checkField = MarshallerImpl.getField(structure.getClass(), condition.field());
		// The cast requires a Boolean value, and a null fails the whole operation instead of
		// counting as false.
		Boolean value = (Boolean) MarshallerImpl.getValue(checkField, structure);
		if (value == null)
			throw new JumpException("Boolean condition field cannot be optional");

		if (condition.invert())
			return !value;

		return value;
	}
}
