package ru.evdebex.jump.binding.impl.presencer;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpRangeCondition;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.FieldPresencer;

@FieldPresencer.SupportedConditions(JumpRangeCondition.class)
public class RangeConditionPresencer implements FieldPresencer {
	@Override
	public int getPriorityOrder() {
		return 10;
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
		JumpRangeCondition range = field.getAnnotation(JumpRangeCondition.class);
		Field checkField = MarshallerImpl.getField(structure.getClass(), range.field());
		Object value = MarshallerImpl.getValue(checkField, structure);
		// A null or non-numeric value fails here; any Number is compared through longValue, so a
		// double of 3.7 compares as 3.
		if (!(value instanceof Number))
			throw new JumpException(String.format("Field to which value is comparing must be of numeric type"));

		return checkRange(range, (Number) value);
	}

	// Equal bounds match one value; lessOrEqual < greaterOrEqual matches outside the gap, otherwise inside the range
	private boolean checkRange(JumpRangeCondition range, Number value) {
		// With lessOrEqual 3 and greaterOrEqual 10, the values 2 and 12 match and 5 does not; with
		// the bounds swapped to 10 and 3, only 3 through 10 match.
		if (range.lessOrEqual() == range.greaterOrEqual())
			return value.longValue() == range.lessOrEqual();
		if (range.lessOrEqual() < range.greaterOrEqual())
			return value.longValue() <= range.lessOrEqual() || value.longValue() >= range.greaterOrEqual();
		return value.longValue() <= range.lessOrEqual() && value.longValue() >= range.greaterOrEqual();
	}
}
