package ru.evdebex.jump.binding.impl.presencer;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpBitCondition;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.FieldPresencer;

@FieldPresencer.SupportedConditions(JumpBitCondition.class)
public class BitPresencer implements FieldPresencer {
	@Override
	public int getPriorityOrder() {
		return 11;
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
		JumpBitCondition bitCondition = field.getAnnotation(JumpBitCondition.class);
		// Looks up the bitmap field by name on the structure's class and reads it; a null bitmap
		// is an error rather than meaning absent.
		Object bitmap = MarshallerImpl.getValue(MarshallerImpl.getField(structure.getClass(), bitCondition.fieldName()), structure);
		if (bitmap == null)
			throw new JumpException(String.format("Bitmap field '%s' in class '%s' is null", bitCondition.fieldName(),
					structure.getClass().getName()));
		Field bitField = MarshallerImpl.getField(bitmap.getClass(), bitCondition.bitName());
		if (bitField.getType() != Boolean.class && bitField.getType() != boolean.class)
			throw new JumpException(String.format("Bit field '%s' of class '%s' is not boolean", bitField.getName(),
					bitmap.getClass().getName()));
		// Both boolean and Boolean pass the type test and the cast unboxes; with the bit set and
		// inverse true, the field is skipped.
		boolean value = (Boolean) MarshallerImpl.getValue(bitField, bitmap);

		return bitCondition.inverse() ? !value : value;
	}
}
