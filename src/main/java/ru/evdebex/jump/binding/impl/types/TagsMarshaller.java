/*
 * Encodes a collection field as a run of tagged objects. Each element's tag id comes from the
 * JumpTag annotation on its class, and its body is written by the structure marshaller for that
 * class. When the field also has JumpLimited, each element's tag and body are staged in a scratch
 * buffer and prefixed with a size through MarshallerImpl; without it, tag and body go straight
 * into the context buffer. Decoding reverses this until the context buffer is empty. It picks the
 * element class by tag from JumpTaggedCollection.classes(), then defaultClass, and copies the tag
 * id into the first JumpTagId field of the decoded object.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.Collection;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTagId;
import ru.evdebex.jump.annotation.JumpTaggedCollection;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

/**
 * Realizes a collection of tagged objects<br>
 * There is several limitation:<ul> <li>Only {@link JumpTagId} field can relate object with tag but duplicates could
 * be omitted</li> <li>Classes for the tags must be specified explicitly</li> <li>If there are classes with same {@link
 * JumpTag} value in one tagged collection then first one is used</li> </ul>
 *
 * @see ru.evdebex.jump.buffer.BinaryPacker
 */
@TypeMarshaller.SupportedTypes({JumpTaggedCollection.class})
public class TagsMarshaller implements TypeMarshaller {

  @Override
  public void marshall(Field field, Object value, MarshallingContext context) throws JumpException {
    if (!(value instanceof Collection))
      throw new JumpException(String.format("Field '%s' of class '%s' is not a collection", field.getName(),
                                            field.getDeclaringClass().getName()));

    JumpLimited limitAnnotation = field.getAnnotation(JumpLimited.class);
    // The tag size is checked inside the loop, so an empty collection writes nothing and raises no
    // error even with an invalid size.
    int tagSize = field.getAnnotation(JumpTaggedCollection.class).tagSize();

    for (Object o : ((Collection<?>) value)) {
      if (!o.getClass().isAnnotationPresent(JumpTag.class))
        throw new JumpException(String.format("Tag object '%s' has no JumpTag annotation in field '%s' of class '%s'", o, field.getName(),
                                              field.getDeclaringClass().getName()));
      int tagId = o.getClass().getAnnotation(JumpTag.class).value();

      // With a limit, tag and body are built together in a scratch buffer, so the size written
      // before them covers both. A 1-byte tag with a 6-byte body gives a size of 7.
      FifoBuffer buf;
      // first marshall object to memory if limitation specified
      if (limitAnnotation != null)
        buf = new FifoBuffer();
      else
        buf = context.getBuffer();

      // add tag
      if (tagSize == 1)
        buf.push((byte) tagId);
      else if (tagSize == 2)
        BinaryPacker.pushUnsignedShort(buf, tagId, ByteOrder.BIG_ENDIAN);
      else
        throw new JumpException(String.format("Incorrect tag size %d (only 1 and 2 is supported) in field '%s' of class '%s'", tagSize, field.getName(),
                                              field.getDeclaringClass().getName()));

      // push object body
      FifoBuffer contextBuffer = context.getBuffer();
      context.setBuffer(buf);
      // The element's own class picks the marshaller. buf is swapped in so that, when limited, the
      // body lands after the tag in the scratch buffer; without a limit buf is already the context
      // buffer and the swap changes nothing.
      context.getMarshaller().getStructureMarshaller(o.getClass()).marshall(field, o, context);
      context.setBuffer(contextBuffer);

      // if limit specified then push size information and whole buffer to container buffer
      if (limitAnnotation != null) {
        // The size goes first and the staged tag and body follow, which is the order unmarshall
        // reads them in.
        MarshallerImpl.writeStructureSize(limitAnnotation, context.getBuffer(), buf.size(), value);
        context.getBuffer().push(buf.toByteArray());
      }

    }
  }

  @Override
  public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws JumpException, BufferUnderflowException {
    // The check is made on the annotation's class rather than the field type, because that class
    // is what gets instantiated below.
    if (!Collection.class.isAssignableFrom(field.getAnnotation(JumpTaggedCollection.class).clazz()))
      throw new JumpException(String.format("Tags collection must be a collection in field '%s' of class '%s'",
                                            field.getName(), field.getDeclaringClass().getName()));

    Collection<Object> result;
    try {
      // The annotation's class needs an accessible no-argument constructor.
      result = (Collection<Object>) field.getAnnotation(JumpTaggedCollection.class).clazz().newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      throw new JumpException(String.format("Couldn't instantiate collection object in field '%s' of class '%s'",
                                            field.getName(), field.getDeclaringClass().getName()), e);
    }
    int tagSize = field.getAnnotation(JumpTaggedCollection.class).tagSize();
    JumpLimited limitAnnotation = field.getAnnotation(JumpLimited.class);

    FifoBuffer contextBuffer = context.getBuffer();
    // The loop tests the outer buffer saved here, not the slice that may replace the context
    // buffer. The slice is swapped back out at the end of each pass.
    while (contextBuffer.size() > 0) {
      // if limit specified then read size information and use a buffer of that size
      if (limitAnnotation != null) {
        // The size read here covers both tag and body, so the slice becomes the element's whole
        // context. Without a limit, the element's marshaller reads straight from the shared buffer
        // and alone decides how many bytes the element takes.
        int size = MarshallerImpl.readStructureSize(limitAnnotation, context.getBuffer(), field.getDeclaringClass());
        byte[] buf = new byte[size];
        context.getBuffer().pop(buf);
        context.setBuffer(new FifoBuffer(buf));
      }

      // get tag
      int tagId;
      if (tagSize == 1)
        tagId = context.getBuffer().popByte();
      else if (tagSize == 2)
        tagId = BinaryPacker.popUnsignedShort(context.getBuffer(), ByteOrder.BIG_ENDIAN);
      else
        throw new JumpException(String.format("Incorrect tag size %d (only 1 and 2 is supported) in field '%s' of class '%s'", tagSize, field.getName(),
                                              field.getDeclaringClass().getName()));

      // find class by a tag id
      Class<?> tagClass = null;
      // classes() is scanned in order and the first class with a matching tag id wins. Every class
      // checked before the match must carry JumpTag, or decoding fails.
      for (Class<?> clazz : field.getAnnotation(JumpTaggedCollection.class).classes()) {
        if (!clazz.isAnnotationPresent(JumpTag.class))
          throw new JumpException(String.format("Class '%s' is not annotated as tag in field '%s' of class '%s'", clazz.getName(), field.getName(),
                                                field.getDeclaringClass().getName()));
        if (clazz.getAnnotation(JumpTag.class).value() == tagId) {
          tagClass = clazz;
          break;
        }
      }
      // find in default
      if (tagClass == null) {
        // Void.class in defaultClass means there is no fallback, so an unknown tag is an error
        // rather than being skipped.
        tagClass = field.getAnnotation(JumpTaggedCollection.class).defaultClass();
        if (tagClass == Void.class)
          tagClass = null;
      }
      if (tagClass == null)
        throw new JumpException(String.format("No class found for tag %d in field '%s' of class '%s'", tagId, field.getName(),
                                              field.getDeclaringClass().getName()));

      // do unmarshall
      Object o = context.getMarshaller().getStructureMarshaller(tagClass).unmarshall(field, tagClass, result, context);
      result.add(o);

      // put tag identified to value object
      for (Field f : MarshallerImpl.getAllFields(tagClass)) {
        if (f.getAnnotation(JumpTagId.class) != null) {
          Object typedTagId;
          // The id is narrowed to the field's type, so a 2-byte tag 0x1234 stored in a byte field
          // becomes 0x34. Only the first JumpTagId field found is set.
          if ((f.getType() == Byte.class) || (f.getType() == byte.class))
            typedTagId = (byte) tagId;
          else if ((f.getType() == Short.class) || (f.getType() == short.class))
            typedTagId = (short) tagId;
          else if ((f.getType() == Integer.class) || (f.getType() == int.class))
            typedTagId = tagId;
          else
            throw new JumpException(String.format("Incorrect tag identifier field type (%s) in field '%s' of class '%s'", f.getType().getName(), f.getName(),
                                                  f.getDeclaringClass().getName()));
          MarshallerImpl.setValue(f, o, typedTagId);
          break;
        }
      }

      // restore the context buffer
      if (limitAnnotation != null)
        context.setBuffer(contextBuffer);
    }
    return result;
  }
}
