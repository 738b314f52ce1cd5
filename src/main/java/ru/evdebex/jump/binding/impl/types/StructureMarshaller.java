/*
 * Writes and reads a whole annotated object by walking the field names listed in its JumpStructure
 * annotation, in order, and giving each field to the marshaller that MarshallerImpl selects from
 * its annotations. Registered field presencers decide for each field whether it appears on the
 * wire, so optional fields are skipped on write and left null on read. Public methods marked
 * JumpPreprocessor run before writing, and those marked JumpPostprocessor run after reading. With
 * JumpLimited, the body is staged in a separate buffer so a size prefix can precede it, and on
 * read exactly that many bytes are carved out for the fields.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpPostprocessor;
import ru.evdebex.jump.annotation.JumpPreprocessor;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.FieldPresencer;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

public class StructureMarshaller implements TypeMarshaller {

    @Override
    public void marshall(Field srcField, Object instance, MarshallingContext context) throws JumpException {
        JumpStructure struct = instance.getClass().getAnnotation(JumpStructure.class);
        if (struct == null) {
            throw new JumpException (String.format("No JumpStructure annotation found for class '%s'", instance.getClass().getName()));
        }

        // Preprocessors run before any field is read, so they can fill in values that the field
        // loop then writes; getMethods yields only public methods, inherited ones included.
        for (Method method : instance.getClass().getMethods()) {
            if (method.isAnnotationPresent(JumpPreprocessor.class)) {
                try {
                    method.invoke(instance);
                } catch (Exception e) {
                    throw new JumpException(String.format("Prepocessing error in method '%s' of class '%s'", method.getName(),
                            instance.getClass().getName()));
                }
            }
        }

        JumpLimited limitAnnotation = instance.getClass().getAnnotation(JumpLimited.class);
        FifoBuffer currentBuffer = context.getBuffer();

        // Fields of a limited structure go into a fresh buffer, so the body's length is known
        // before anything is written to the outer buffer.
        if (limitAnnotation != null) {
            context.setBuffer(new FifoBuffer());
        }

        for (String fieldName : struct.fields()) {
            Field field = MarshallerImpl.getField(instance.getClass(), fieldName);

            TypeMarshaller marshaller = context.getMarshaller().getFieldMarshaller(field.getAnnotations());
            if (marshaller == null) {
                throw new JumpException(String.format("Couldn't find suitable marshaller for field '%s' of class '%s'",
                        fieldName, instance.getClass().getName()));
            }

            Object value = MarshallerImpl.getValue(field, instance);
            boolean needMarshall = true;

            // Every presencer whose registered annotation set includes one of this field's
            // annotations votes, and the votes are ANDed, stopping at the first false; a field
            // that no presencer matches is written.
            for (Map.Entry<FieldPresencer, Set<Class<?> > > e : MarshallerImpl.getPresencers().entrySet()) {
                for (Annotation annotation: field.getAnnotations()) {
                    if (e.getValue().contains(annotation.annotationType())) {
                        needMarshall &= e.getKey().needToBeMarshalled(field, instance, context);
                    }

                    if (!needMarshall) {
                        break;
                    }
                }

                if (!needMarshall) {
                    break;
                }
            }

            // A skipped field is null after reading, and a primitive cannot hold null, so
            // primitives may not be optional.
            if (!needMarshall && field.getType().isPrimitive()) {
                throw new JumpException(String.format("Field '%s' of class '%s' must not be primitive because it's optional",
                        field.getName(), instance.getClass().getName()));
            }

            if (needMarshall) {
                if (value == null) {
                    throw new JumpException(String.format("Field '%s' of class '%s is null and can't be marshalled",
                            field.getName(), instance.getClass().getName()));
                }
                marshaller.marshall(field, value, context);
            }
        }

        // The size prefix goes to the outer buffer first, then the body bytes: for a 10-byte body,
        // the size 10 comes before those 10 bytes. The outer buffer is then restored for the
        // caller.
        if (limitAnnotation != null) {
            MarshallerImpl.writeStructureSize(limitAnnotation, currentBuffer, context.getBuffer().size(), instance.getClass());
            currentBuffer.push(context.getBuffer().toByteArray());
            context.setBuffer(currentBuffer);
        }
    }

    @Override
    public Object unmarshall(Field srcField, Class<?> clazz, Object parentObject, MarshallingContext context) throws
            JumpException, BufferUnderflowException {
        JumpStructure struct = clazz.getAnnotation(JumpStructure.class);
        if (struct == null) {
            throw new JumpException (String.format("No JumpStructure annotation found for class '%s'", clazz.getName()));
        }

        JumpLimited limitAnnotation = clazz.getAnnotation(JumpLimited.class);
        FifoBuffer currentBuffer = null;

        if (limitAnnotation != null) {
            // The checks keep the size between zero and the number of bytes available before
            // popping, so the sub-buffer never reaches past the input.
            int size = MarshallerImpl.readStructureSize(limitAnnotation, context.getBuffer(), clazz);
            if (size < 0) {
                throw new JumpException(String.format("Invalid structure size %d for class '%s'", size, clazz.getName()));
            }
            if (size > context.getBuffer().size()) {
                throw new JumpException("Not enough data in the input buffer");
            }
            // Exactly size bytes are removed from the outer buffer, and the fields read only from
            // this copy; with size 8 and fields using 6, the other 2 are dropped.
            byte[] buf = new byte[size];
            context.getBuffer().pop(buf);
            currentBuffer = context.getBuffer();
            context.setBuffer(new FifoBuffer(buf));
        }

        Object result;

        try {
            // The class needs an accessible no-argument constructor, and a failure here becomes a
            // JumpException.
            result = clazz.newInstance();
        } catch (InstantiationException instantiationException) {
            throw new JumpException(String.format("Error instantiating class %s", clazz.getName()), instantiationException);
        } catch (IllegalAccessException accessException) {
            throw new JumpException(accessException.getMessage());
        }

        for (String fieldName : struct.fields()) {
            try {
                Field field = MarshallerImpl.getField(clazz, fieldName);

                TypeMarshaller marshaller = context.getMarshaller().getFieldMarshaller(field.getAnnotations());
                if (marshaller == null) {
                    throw new JumpException(String.format("Couldn't find suitable unmarshaller for field '%s' of class '%s'",
                            fieldName, clazz.getName()));
                }

                Object value = null;
                boolean needUnmarshall = true;

                for (Map.Entry<FieldPresencer, Set<Class<?> > > e : MarshallerImpl.getPresencers().entrySet()) {
                    for (Annotation annotation: field.getAnnotations()) {
                        if (e.getValue().contains(annotation.annotationType())) {
                            // Presencers receive the instance as filled in so far, so fields
                            // earlier in the list are already set when a later field's presence is
                            // decided.
                            needUnmarshall &= e.getKey().needToBeUnmarshalled(field, result, context);
                        }

                        if (!needUnmarshall) {
                            break;
                        }
                    }

                    if (!needUnmarshall) {
                        break;
                    }
                }

                if (!needUnmarshall) {
                    if (field.getType().isPrimitive()) {
                        throw new JumpException(String.format("Field '%s' of class '%s' must not be primitive because it's optional",
                                field.getName(), result.getClass().getName()));
                    }
                } else {
                    value = marshaller.unmarshall(field, field.getType(), result, context);
                }

                // A skipped field is explicitly set to null.
                MarshallerImpl.setValue(field, result, value);
            } catch (BufferUnderflowException e) {
                // Underflow from any nested read surfaces as a JumpException, the same kind of
                // error as the size check.
                throw new JumpException("Not enough data in the input buffer", e);
            }
        }

        // Postprocessors run only after every listed field has been set.
        for (Method method : result.getClass().getMethods()) {
            if (method.isAnnotationPresent(JumpPostprocessor.class)) {
                try {
                    method.invoke(result);
                } catch (Exception e) {
                    throw new JumpException(String.format("Prepocessing error in method '%s' of class '%s'", method.getName(),
                            result.getClass().getName()));
                }
            }
        }

        if (limitAnnotation != null) {
            // The outer buffer is put back so the caller continues after the structure's bytes.
            context.setBuffer(currentBuffer);
        }

        return result;
    }
}
