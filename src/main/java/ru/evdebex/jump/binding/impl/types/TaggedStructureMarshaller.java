/*
 * Encodes and decodes an annotated class as a series of tag-length-value records, with the header
 * layout taken from the class's JumpTaggedStructure annotation. When writing, public preprocessor
 * methods run first. The tagged fields are then sorted by tag id and checked for duplicate ids.
 * Each value, or each element of a collection field up to maxSize, is written by marshallTag,
 * which encodes the body into a scratch buffer so its length is known before the header is
 * written. When reading, records are consumed until the context buffer is empty, and records with
 * unknown ids are dropped. Repeated records of a collection field are gathered and assigned as one
 * array or collection at the end, and writeTagLength and readTagLength must stay symmetric for
 * every limitation.
 */
package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpCollection;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.annotation.JumpOptional;
import ru.evdebex.jump.annotation.JumpPreprocessor;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedStructure;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

/**
 * TLV (tag-length-value) marshaller implementation.<br> To use the marshaller class must be annotated as structure.<br>
 * There is several limitation and format examples: <ul> <li>Maximum value length depends on
 * {@link JumpTaggedStructure#limitation()} field value: <ul> <li>{@link JumpLimited.Limitation#ONE_BYTE_LENGTH ONE_BYTE_LENGTH} - 0..0xFF</li>
 * <li>{@link JumpLimited.Limitation#TWO_BYTES_LITTLE_ENDIAN_LENGTH TWO_BYTES_LITTLE_ENDIAN_LENGTH} - binary 0..0xFFFF little endian</li> <li>{@link
 * JumpLimited.Limitation#TWO_BYTES_BIG_ENDIAN_LENGTH TWO_BYTES_BIG_ENDIAN_LENGTH} - binary 0..0xFFFF big endian</li> <li>{@link JumpLimited.Limitation#ONE_BCD ONE_BCD} -
 * 0..99</li> <li>{@link JumpLimited.Limitation#TWO_BCD TWO_BCD} - 0..9999</li> <li>{@link JumpLimited.Limitation#BERTLV BERTLV} - 0..0xFFFFFF, but top bit set is used as
 * an indicator</li> </ul> </li> <li>Tag identifier length could be 1 or 2 bytes</li> <li>Marshalling order (TLV or LVT) are supported</li> <li>Only marshalled fields
 * (annotated with {@link ru.evdebex.jump.annotation.JumpTag JumpTag}) are used in marshalling but unrecognized tags are silently ignored on unmarshalling stage</li>
 * <li>Preprocessing methods are supported (are invoked before structure marshalling);</li> </ul>
 *
 * @see ru.evdebex.jump.buffer.BinaryPacker
 */
public class TaggedStructureMarshaller implements TypeMarshaller {

  // for sorting fields by tag id
  private Comparator<Field> fieldComparator = new Comparator<Field>() {
    // Integer.compare is used rather than subtraction, so large or negative tag ids cannot
    // overflow the result. Both fields must carry JumpTag, which is why untagged fields are
    // removed before sorting.
    @Override
    public int compare(Field o1, Field o2) {
      return Integer.compare(o1.getAnnotation(JumpTag.class).value(),
                             o2.getAnnotation(JumpTag.class).value());
    }
  };

  @Override
  public void marshall(Field field, Object obj, MarshallingContext context) throws JumpException {

    // find structure params
    JumpTaggedStructure struct = obj.getClass().getAnnotation(JumpTaggedStructure.class);
    // The layout comes from obj's runtime class. A missing annotation, or a tag size other than 1
    // or 2, fails before any byte is written.
    if (struct == null)
      throw new JumpException(String.format("No JumpTaggedStructure annotation found for class '%s'", obj.getClass().getName()));
    if ((struct.tagSize() != 1) && (struct.tagSize() != 2))
      throw new JumpException(String.format("Incorrect tag size %d (only 1 and 2 is supported) of class '%s'", struct.tagSize(), obj.getClass().getName()));

    // call preprocessor
    for (Method m : obj.getClass().getMethods())
      if (m.isAnnotationPresent(JumpPreprocessor.class))
        try {
          // getMethods returns public methods only, inherited ones included, so a non-public
          // preprocessor is never called. They run before any field value is read, so whatever
          // they set is what gets written.
          m.invoke(obj);
        } catch (Exception e) {
          throw new JumpException(String.format("Prepocessing error in method '%s' of class '%s'", m.getName(), obj.getClass().getName()));
        }

    // get fields and use only marked by JumpTag annotation
    List<Field> fields = MarshallerImpl.getAllFields(obj.getClass());
    // Removing through the iterator keeps the loop valid while the list shrinks. After this loop
    // every remaining field has JumpTag, which the comparator, the duplicate check and the main
    // loop all rely on.
    for (Iterator<Field> it = fields.iterator(); it.hasNext(); ) {
      Field f = it.next();
      JumpTag tagAnnotation = f.getAnnotation(JumpTag.class);
      if (tagAnnotation == null)
        it.remove();
    }

    // sort fields
    Collections.sort(fields, fieldComparator);

    // check for duplicates
    for (int i = 1; i < fields.size(); i++)
      if (fields.get(i - 1).getAnnotation(JumpTag.class).value() == fields.get(i).getAnnotation(JumpTag.class).value())
        throw new JumpException(String.format("Fields %s and %s of class %s have same tag ids", fields.get(i - 1).getName(), fields.get(i).getName(), obj.getClass().getName()));

    // do marshall
    for (Field f : fields) {
      JumpTag tagAnnotation = f.getAnnotation(JumpTag.class);
      // get value
      Object value = MarshallerImpl.getValue(f, obj);
      // check if field is null with optional flag
      boolean needMarshall = true;
      // Optional applies only to reference types. A null optional value writes no record at all,
      // so on decoding that field keeps whatever the new instance holds. A primitive marked
      // optional is rejected even when it has a value, and a null value without the optional mark
      // is an error.
      if (f.getAnnotation(JumpOptional.class) != null)
        if (!f.getType().isPrimitive()) {
          if (value == null)
            needMarshall = false;
        } else
          throw new JumpException(String.format("Field '%s'.'%s' cannot be optional since it's primitive", obj.getClass().getName(), f.getName()));
      else if (value == null)
        throw new JumpException(String.format("Field '%s'.'%s' is null but not marked as optional", obj.getClass().getName(), f.getName()));

      if (!needMarshall)
        continue;

      JumpCollection collectionAnnotation = f.getAnnotation(JumpCollection.class);
      // A JumpCollection field becomes one record per element, all sharing the field's tag id. The
      // element marshaller is looked up as a scalar from the field's annotations, not for the
      // array or collection type itself.
      if (collectionAnnotation != null) {
        // find scalar item marshaller
        TypeMarshaller marshaller = context.getMarshaller().getScalarMarshaller(f.getAnnotations());
        if (marshaller == null)
          throw new JumpException(String.format("Couldn't find suitable marshaller for collection '%s.%s'", f.getDeclaringClass().getName(), f.getName()));
        // do array marshall
        if (value.getClass().isArray()) {
          // Elements past maxSize are dropped without error, so a 5-element array with maxSize 3
          // yields three records.
          int nSize = Math.min(Array.getLength(value), collectionAnnotation.maxSize());
          for (int i = 0; i < nSize; i++) {
            marshallTag(f, Array.get(value, i), tagAnnotation.value(), struct.order(), struct.tagSize(), struct.limitation(), marshaller, context);
          }
          // do collection marshall
        } else if (value instanceof Collection) {
          int nSize = Math.min(((Collection<?>) value).size(), collectionAnnotation.maxSize());
          int n = 0;
          for (Object o : ((Collection<?>) value)) {
            // n counts the elements seen so far, and iteration stops once nSize records are
            // written, because a Collection has no indexed access.
            if (n++ >= nSize)
              break;
            marshallTag(f, o, tagAnnotation.value(), struct.order(), struct.tagSize(), struct.limitation(), marshaller, context);
          }
        } else
          throw new JumpException(String.format("Field '%s' type of class '%s' must be java array or collection", f.getName(), f.getDeclaringClass().getName()));
        // do simple value marshall
      } else {
        // A non-collection field always produces exactly one record, encoded by the marshaller
        // chosen from the field's annotations.
        TypeMarshaller marshaller = context.getMarshaller().getFieldMarshaller(f.getAnnotations());
        if (marshaller == null)
          throw new JumpException(String.format("Couldn't find suitable marshaller for '%s.%s'", f.getDeclaringClass().getName(), f.getName()));
        marshallTag(f, value, tagAnnotation.value(), struct.order(), struct.tagSize(), struct.limitation(), marshaller, context);
      }
    }
  }

  /**
   * Writes one record into the context buffer. The body is marshalled first into a fresh buffer,
   * swapped in as the context buffer, so its byte count is known before the header. The outer
   * buffer must be put back before the header is written, otherwise the header would land inside
   * the body.
   */
  private void marshallTag(Field f, Object value, int tagId, JumpTaggedStructure.Order order, int tagSize, JumpLimited.Limitation limitation, TypeMarshaller marshaller, MarshallingContext context) throws JumpException {

    FifoBuffer buf = new FifoBuffer();

    // do marshall
    FifoBuffer contextBuffer = context.getBuffer();
    context.setBuffer(buf);
    marshaller.marshall(f, value, context);
    context.setBuffer(contextBuffer);

    // add header and body size
    if (order == JumpTaggedStructure.Order.TLV) {
      // TLV writes the tag, then the length of the body alone. For example, with tagSize 1,
      // ONE_BYTE_LENGTH, tag 5 and a 3-byte body the record is 05 03 b0 b1 b2.
      writeTagId(context.getBuffer(), tagSize, tagId);
      writeTagLength(limitation, context.getBuffer(), buf.size(), f);
    } else {
      // LVT counts the tag bytes in the length and writes the tag after it, so the same example
      // becomes 04 05 b0 b1 b2. unmarshall subtracts tagSize to undo this.
      writeTagLength(limitation, context.getBuffer(), buf.size() + tagSize, f);
      writeTagId(context.getBuffer(), tagSize, tagId);
    }

    // add body
    context.getBuffer().push(buf.toByteArray());
  }

  /**
   * A 1-byte tag keeps only the low 8 bits of the id, so 0x1FF is written as 0xFF. 2-byte tags are
   * big endian. Other sizes are already rejected in marshall before this is reached.
   */
  private void writeTagId(FifoBuffer buf, int tagSize, int tagId) {
    if (tagSize == 1)
      buf.push((byte) tagId);
    else if (tagSize == 2)
      BinaryPacker.pushUnsignedShort(buf, tagId, ByteOrder.BIG_ENDIAN);
    else
      throw new IllegalArgumentException();
  }

  /**
   * Must use the same byte order as writeTagId, or decoded ids will not match the keys in tagsMap.
   */
  private int readTagId(FifoBuffer buf, int tagSize) throws BufferUnderflowException {
    if (tagSize == 1)
      return buf.popByte();
    else if (tagSize == 2)
      return BinaryPacker.popUnsignedShort(buf, ByteOrder.BIG_ENDIAN);
    else
      throw new IllegalArgumentException();
  }

  /**
   * Writes a structure size into container accordingly to limitation rules
   *
   * @param limitation
   * @param buffer
   * @param size
   * @param field
   * @throws JumpException
   */
  public void writeTagLength(JumpLimited.Limitation limitation, FifoBuffer buffer, int size, Field field) throws JumpException {
    // Each branch checks the largest value its encoding can hold before writing, so an oversized
    // body fails instead of being truncated. The BCD forms pack two decimal digits per byte, which
    // gives the limits of 99, 9999 and 999999 for 1, 2 and 3 bytes.
    if (limitation == JumpLimited.Limitation.ONE_BYTE_LENGTH) {
      if (size > 255)
        throw new JumpException(String.format("Field '%s.%s' has one byte length indicator byte actual length is %d bytes", field.getDeclaringClass().getName(), field.getName(), size));
      buffer.push((byte) size);
    } else if (limitation == JumpLimited.Limitation.TWO_BYTES_LITTLE_ENDIAN_LENGTH) {
      if (size > 65535)
        throw new JumpException(String.format("Field '%s.%s' has tow bytes length indicator byte actual length is %d bytes", field.getDeclaringClass().getName(), field.getName(), size));
      BinaryPacker.pushUnsignedShort(buffer, size, ByteOrder.LITTLE_ENDIAN);
    } else if (limitation == JumpLimited.Limitation.TWO_BYTES_BIG_ENDIAN_LENGTH) {
      if (size > 65535)
        throw new JumpException(String.format("Field '%s.%s' has two bytes length indicator byte actual length is %d bytes", field.getDeclaringClass().getName(), field.getName(), size));
      BinaryPacker.pushUnsignedShort(buffer, size, ByteOrder.BIG_ENDIAN);
    } else if (limitation == JumpLimited.Limitation.ONE_BCD) {
      if (size > 99)
        throw new JumpException(String.format("Field '%s.%s' has two BCD nibbles length indicator byte actual length is %d bytes", field.getDeclaringClass().getName(), field.getName(), size));
      BinaryPacker.pushBcd(buffer, size, 1);
    } else if (limitation == JumpLimited.Limitation.TWO_BCD) {
      if (size > 9999)
        throw new JumpException(String.format("Field '%s.%s' has four BCD nibbles length indicator byte actual length is %d bytes", field.getDeclaringClass().getName(), field.getName(), size));
      BinaryPacker.pushBcd(buffer, size, 2);
    } else if (limitation == JumpLimited.Limitation.THREE_BCD) {
      if (size > 999999)
        throw new JumpException(String.format("Field '%s.%s' has six BCD nibbles length indicator byte actual length is %d bytes", field.getDeclaringClass().getName(), field.getName(), size));
      BinaryPacker.pushBcd(buffer, size, 3);
    } else if (limitation == JumpLimited.Limitation.BERTLV) {
      // The short form uses one byte below 0x80. Longer lengths write 0x80 plus the count of
      // big-endian length bytes that follow. For example, 127 gives 7F, 200 gives 81 C8, 300 gives
      // 82 01 2C and 70000 gives 83 01 11 70.
      if (size < 0x80) {
        buffer.push((byte) size);
      } else if (size < 0x100) {
        buffer.push((byte) 0x81);
        buffer.push((byte) size);
      } else if (size < 0x10000) {
        buffer.push((byte) 0x82);
        BinaryPacker.pushUnsignedShort(buffer, size, ByteOrder.BIG_ENDIAN);
      } else if (size < 0x1000000) {
        buffer.push((byte) 0x83);
        BinaryPacker.pushUnsigned(buffer, size, 3, ByteOrder.BIG_ENDIAN);
      } else
        throw new JumpException(String.format("Field '%s.%s' has too long binary values for BERTLV (%d bytes)", field.getDeclaringClass().getName(), field.getName(), size));
    }
  }

  /**
   * Read tag length from buffer and expected class
   *
   * @param limitation
   * @param buffer
   * @param clazz
   * @return
   * @throws BufferUnderflowException
   * @throws JumpException
   */
  private int readTagLength(JumpLimited.Limitation limitation, FifoBuffer buffer, Class<?> clazz) throws BufferUnderflowException, JumpException {
    // Decodes what writeTagLength wrote for the same limitation. clazz is used only to name the
    // structure in error messages.
    int len;
    if (limitation == JumpLimited.Limitation.ONE_BYTE_LENGTH)
      len = buffer.popByte();
    else if (limitation == JumpLimited.Limitation.TWO_BYTES_LITTLE_ENDIAN_LENGTH)
      len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.LITTLE_ENDIAN);
    else if (limitation == JumpLimited.Limitation.TWO_BYTES_BIG_ENDIAN_LENGTH)
      len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);
    else if (limitation == JumpLimited.Limitation.ONE_BCD)
      len = BinaryPacker.popBcdByte(buffer);
    else if (limitation == JumpLimited.Limitation.TWO_BCD)
      len = BinaryPacker.popBcdShort(buffer);
    else if (limitation == JumpLimited.Limitation.THREE_BCD)
      len = (int) BinaryPacker.popBcd(buffer, 3);
    else if (limitation == JumpLimited.Limitation.BERTLV) {
      // The first byte is either the length itself, when the top bit is clear, or 0x80 plus the
      // count of length bytes that follow, so 82 01 2C decodes to 300. Only counts 1 to 3 are
      // accepted, matching what writeTagLength produces.
      len = buffer.popByte();
      if ((len & 0x80) != 0) {
        // several bytes for length
        if ((len & 0x7F) == 1) {
          len = buffer.popByte();
        } else if ((len & 0x7F) == 2) {
          len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);
        } else if ((len & 0x7F) == 3) {
          len = (int) BinaryPacker.popUnsigned(buffer, 3, ByteOrder.BIG_ENDIAN);
        } else
          throw new JumpException(String.format("Only 1,2,3 and 4 bytes for BERTLV length are supported but not %d in class %s", (len & 0x7F), clazz.getName()));
      }
    } else
      throw new JumpException("Unknown data limitation");
    return len;
  }

  /**
   * Builds a new instance of type from the records in the context buffer. Fields whose tags never
   * appear keep their constructed values.
   */
  @Override
  public Object unmarshall(Field field, Class<?> type, Object parentObject, MarshallingContext context) throws JumpException, BufferUnderflowException {
    // find structure params
    JumpTaggedStructure struct = type.getAnnotation(JumpTaggedStructure.class);
    if (struct == null)
      throw new JumpException(String.format("No JumpTaggedStructure annotation found for class '%s'", type.getName()));
    if ((struct.tagSize() != 1) && (struct.tagSize() != 2))
      throw new JumpException(String.format("Incorrect tag size %d (only 1 and 2 is supported) of class '%s'", struct.tagSize(), type.getName()));

    // find all tag fields (used in TLV and for collection handling)
    Map<Integer, Field> tagsMap = new HashMap<>();
    // get all fields and collections
    Map<Field, LinkedList<Object>> temporaryCollections = new HashMap<>();
    // tagsMap maps each tag id to its field and rejects duplicate ids. Every JumpCollection field
    // gets an empty list to gather repeated records, whether or not it carries a tag.
    for (Field f : MarshallerImpl.getAllFields(type)) {
      JumpTag tagAnnotation = f.getAnnotation(JumpTag.class);
      if (tagAnnotation != null) {
        if (tagsMap.containsKey(tagAnnotation.value()))
          throw new JumpException(String.format("Fields %s and %s of class %s have same tag ids", f.getName(), tagsMap.get(tagAnnotation.value()).getName(), f.getDeclaringClass().getName()));
        tagsMap.put(tagAnnotation.value(), f);
      }
      if (f.getAnnotation(JumpCollection.class) != null)
        temporaryCollections.put(f, new LinkedList<Object>());
    }

    // create result
    Object result;
    try {
      // Needs an accessible no-argument constructor on type. Both failure kinds are rethrown as
      // JumpException.
      result = type.newInstance();
    } catch (InstantiationException e) {
      throw new JumpException(String.format("Error instantiating class %s", type.getName()), e);
    } catch (IllegalAccessException e) {
      throw new JumpException(e.getMessage());
    }
    // do unmarshalling
    FifoBuffer contextBuffer = context.getBuffer();
    // All remaining bytes of the context buffer are treated as records of this structure, so the
    // buffer handed in must end where the structure ends.
    while (contextBuffer.size() > 0) {
      int tagId, tagLength;
      if (struct.order() == JumpTaggedStructure.Order.TLV) {
        tagId = readTagId(contextBuffer, struct.tagSize());
        tagLength = readTagLength(struct.limitation(), contextBuffer, type);
      } else {
        // The LVT length includes the tag bytes (see marshallTag), so tagSize is subtracted to get
        // the body length. With tagSize 1, a length byte of 04 means a 3-byte body.
        tagLength = readTagLength(struct.limitation(), contextBuffer, type) - struct.tagSize();
        tagId = readTagId(contextBuffer, struct.tagSize());
      }

      // allocate a child buffer with specified size
      FifoBuffer buffer = new FifoBuffer(tagLength);
      // read tag data
      byte[] tmp = new byte[tagLength];
      // Exactly tagLength bytes move into a child buffer that becomes the context buffer. The
      // field's marshaller therefore sees only its own body and cannot read into the next record.
      contextBuffer.pop(tmp);
      buffer.push(tmp);
      // replace context buffer
      context.setBuffer(buffer);

      // find a field for this tag
      Field f = tagsMap.get(tagId);
      // A tag with no matching field is skipped. Its body was already consumed above, so decoding
      // continues with the next record.
      if (f != null) {

        TypeMarshaller marshaller;
        Class<?> itemType;
        // find for an item marshaller and class for collection type
        JumpCollection collectionAnnotation = f.getAnnotation(JumpCollection.class);
        if (collectionAnnotation != null) {
          marshaller = context.getMarshaller().getScalarMarshaller(f.getAnnotations());
          // Array fields take the item type from their component type. Other collections need
          // itemClazz set, because generic element types are erased at runtime.
          if (f.getType().isArray())
            itemType = f.getType().getComponentType();
          else {
            itemType = f.getAnnotation(JumpCollection.class).itemClazz();
            if (itemType == Object.class)
              throw new JumpException(String.format("Item type must be specified in collection '%s' in class '%s'", f.getName(), f.getDeclaringClass().getName()));
          }
          // unmarshall a single field with non-collection type
        } else {
          marshaller = context.getMarshaller().getFieldMarshaller(f.getAnnotations());
          itemType = f.getType();
        }
        // check for a marshaller
        if (marshaller == null)
          throw new JumpException(String.format("Couldn't find suitable marshaller for collection '%s.%s'", f.getDeclaringClass().getName(), f.getName()));

        // unmarshall
        Object tagBody = marshaller.unmarshall(f, itemType, result, context);
        // save to temporary container for collections or just setup a value
        if (collectionAnnotation != null)
          temporaryCollections.get(f).add(tagBody);
        else
          MarshallerImpl.setValue(f, result, tagBody);
      }
    }

    // build and assign collection from temporary container
    for (Map.Entry<Field, LinkedList<Object>> e : temporaryCollections.entrySet()) {
      // A collection that received no records is left untouched, so the field keeps the value the
      // constructor gave it rather than becoming empty.
      if (!e.getValue().isEmpty()) {
        Field f = e.getKey();
        Object collection;
        // array
        if (f.getType().isArray()) {
          // Elements are placed in the order their records appeared in the buffer.
          collection = Array.newInstance(f.getType().getComponentType(), e.getValue().size());
          int i = 0;
          for (Object o : e.getValue())
            Array.set(collection, i++, o);
          // or container COLL
        } else {
          // find specified type
          Class<?> collectionClass = f.getAnnotation(JumpCollection.class).clazz();
          // or use field type
          try {
            // JumpCollection.clazz takes precedence over the field type. This matters when the
            // field is declared as an interface such as List, which cannot be instantiated.
            collection = collectionClass != Object.class ? collectionClass.newInstance() : f.getType().newInstance();
          } catch (Exception e1) {
            throw new JumpException(String.format("Error creating collection instance '%s' in class '%s'", f.getName(), f.getDeclaringClass().getName()), e1);
          }
          for (Object o : e.getValue())
            ((Collection) collection).add(o);
        }
        MarshallerImpl.setValue(f, result, collection);
      }
    }

    return result;
  }
}
