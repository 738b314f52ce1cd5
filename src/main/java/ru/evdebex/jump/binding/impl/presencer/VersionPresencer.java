package ru.evdebex.jump.binding.impl.presencer;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpVersion;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.FieldPresencer;

@FieldPresencer.SupportedConditions(JumpVersion.class)
public class VersionPresencer implements FieldPresencer {
	@Override
	public int getPriorityOrder() {
		return 1;
	}

	@Override
	public boolean needToBeMarshalled(Field field, Object structure, MarshallingContext context) throws JumpException {
		JumpVersion versionInfo = field.getAnnotation(JumpVersion.class);
		// Reads the context version, which VersionHeader sets in both directions; with since 2 and
		// upTo 5, version 5 includes the field and version 6 drops it.
		return context.getVersion() >= versionInfo.since() && context.getVersion() <= versionInfo.upTo();
	}

	@Override
	public boolean needToBeUnmarshalled(Field field, Object structure, MarshallingContext context)
			throws JumpException {
		JumpVersion versionInfo = field.getAnnotation(JumpVersion.class);
		return context.getVersion() >= versionInfo.since() && context.getVersion() <= versionInfo.upTo();
	}
}
