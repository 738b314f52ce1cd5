package ru.evdebex.jump.binding.impl.types;

import java.lang.reflect.Field;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedAbstract;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.MarshallingContext;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BufferUnderflowException;

/**
 * Marshaller of abstract tagged classes for packing data from different abstract tag implementors.
 * <br><br>
 * To proper unmarshalling all possible heir classes of some abstract class must be annotated with 
 * JumpTag annotation providing some integer value to be able to distinguish heirs from each other.
 * <br><br>
 * Field of abstract class type must be annotated with JumpTaggedAbstract annotation providing 
 * list of possible heir implementor classes and name of field containing value that will indicates
 * one of the possible heir implementor classes.
 * <br><br>
 * Unmarshalling processing:
 * <ol>
 *     <li>Getting declared abstract tag marshaller for marked field.
 *     <li>Processing marker field value that must be numeric to get integer value from it.
 *     <li>Looking in list of possible heir implementor classes for class that marked with JumpTag 
 *     annotation with correspondent integer value
 *     <li>Get from context's marshaller suitable structure marshaller for found implementor class 
 *     and process unmarshalling
 * </ol>
 *
 */
@TypeMarshaller.SupportedTypes(JumpTaggedAbstract.class)
public class AbstractTagMarshaller implements TypeMarshaller {
    
    /**
     * Writes the value with the structure marshaller of its runtime class, not the declared
     * abstract type, so the concrete subclass's own layout goes to the stream.
     */
    @Override
    public void marshall(Field field, Object value, MarshallingContext context) 
            throws JumpException {
        
        context
            .getMarshaller()
            .getStructureMarshaller(value.getClass())
            .marshall(field, value, context);
        
    }

    @Override
    public Object unmarshall(Field field, Class<?> type, Object parentObject, 
            MarshallingContext context) throws JumpException, BufferUnderflowException {
        
        //field is defined by abstract type (class or interface)
        JumpTaggedAbstract abstractTag = field.getAnnotation(JumpTaggedAbstract.class);
        // The listed candidate classes are searched in order, and the first whose JumpTag value
        // matches the tag wins.
        Class<?>[] classes = abstractTag.classes();
        // Used when no listed class carries a matching tag value.
        Class<?> fieldClass = abstractTag.defaultClass();
        
        //get tag value from field of parent object
        Object tagValue;
        try {
            // The tag is read from the parent object as it stands now, so it must already be set
            // when this field is read. getField finds only public fields, including inherited
            // ones.
            tagValue = MarshallerImpl.getValue(
                parentObject.getClass().getField(abstractTag.fieldName()), parentObject
            );
        } catch (NoSuchFieldException | SecurityException e) {
            throw new JumpException(String.format("Couldn't get tag value from field '%s' in "
                + "structure '%s'", abstractTag.fieldName(), parentObject.getClass().getName()));
        }
        if (!(tagValue instanceof Number)) {
            throw new JumpException(String.format("Field '%s' with abstract tag id identifier is "
                + "not numeric in class '%s'", abstractTag.fieldName(), 
                    parentObject.getClass().getName()));
        }
        // Any numeric type is accepted but narrowed to int, so a long tag of 0x100000001 compares
        // as 1.
        int nValue = ((Number) tagValue).intValue();
        
        //get heir class by tag value
        for (Class<?> possibleClass : classes) {
            JumpTag jumpTag = possibleClass.getAnnotation(JumpTag.class);
            // Checked only up to the matching class, because the loop breaks there. Classes listed
            // after a match are never validated.
            if (jumpTag == null) {
                throw new JumpException(String.format("Class '%s' listed as possible values for "
                    + "field '%s' in class '%s' has no JumpTag annotation", possibleClass.getName(), 
                        field.getName(), parentObject.getClass().getName()));
            }
            if (jumpTag.value() == nValue) {
                fieldClass = possibleClass;
                break;
            }
        }
        
        //find appropriate heir class marshaller and process unmarshalling
        return context
            .getMarshaller()
            .getStructureMarshaller(fieldClass)
            .unmarshall(field, fieldClass, parentObject, context);
    
    }
    
}
