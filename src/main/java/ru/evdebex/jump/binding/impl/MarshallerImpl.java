/*
 * Implements encoding and decoding by reflection on top of the registries inherited from
 * Marshaller. Encoding creates a MarshallingContext over the buffer, records the root object's
 * class, lets the optional header chain write its part and then hands the object to a
 * ComplexTypeMarshaller. Decoding runs the header chain first, which must set the root class, and
 * then decodes that class the same way. The static helpers read and write length prefixes in the
 * JumpLimited formats and reach fields through getters, setters or public field access.
 */
package ru.evdebex.jump.binding.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.JumpLimited;
import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.binding.impl.types.ComplexTypeMarshaller;
import ru.evdebex.jump.binding.spi.FieldPresencer;
import ru.evdebex.jump.binding.spi.HeaderMarshaller;
import ru.evdebex.jump.binding.spi.JumpType;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.BinaryPacker;
import ru.evdebex.jump.buffer.BufferUnderflowException;
import ru.evdebex.jump.buffer.FifoBuffer;

public class MarshallerImpl extends Marshaller
{
    /**
     * Is null after the no-argument constructor. Then marshall writes no header, and unmarshal
     * throws because nothing sets the root class.
     */
    private HeaderMarshaller headerMarshaller;
    
    public MarshallerImpl(HeaderMarshaller headerMarshaller) {
        this.headerMarshaller = headerMarshaller;
    }

    public MarshallerImpl() {
    }

    @Override
    public void marshall(Object obj, FifoBuffer out) throws JumpException {
        MarshallingContext context = new MarshallingContext(out, this);
        // The root class is set before the header runs, so it is already in the context when the
        // header marshaller is called.
        context.setRootClass(obj.getClass());        
        if(headerMarshaller!=null) {
            headerMarshaller.marshallHeader(context);
        }
        // The same context, and so the same buffer, carries on from where the header stopped.
        new ComplexTypeMarshaller().marshall(null, obj, context);
    }

    @Override
    public void marshall(Object obj, OutputStream out) throws JumpException, IOException {
        // The whole message is built in memory and written with a single write call. If encoding
        // throws, nothing reaches out, and out is neither flushed nor closed here.
        FifoBuffer buf = new FifoBuffer();
        marshall(obj, buf);
        out.write(buf.toByteArray());
    }

    /**
     * Returns the shared static map itself, so changes made through it affect every marshaller.
     */
    public static SortedMap<FieldPresencer, Set<Class<?>>> getPresencers() {
        return presencers;
    }
    
    /**
     * Writes size as a length prefix in the format the annotation selects, and throws
     * JumpException when the value does not fit. The fixed formats have these ceilings: 255 for
     * one byte, 65535 for two bytes, and 99, 9999 and 999999 for one, two and three BCD bytes (two
     * decimal digits per byte). Four bytes hold any non-negative int, so that branch has no check,
     * and a limitation not listed here writes nothing.
     */
    public static void writeStructureSize(JumpLimited limitAnnotation, FifoBuffer buffer, int size, Object obj) throws JumpException {
        if(limitAnnotation.limitation()==JumpLimited.Limitation.ONE_BYTE_LENGTH) {
            if(size>0xff) throw new JumpException(String.format("Class '%s' has one byte length indicator byte actual length is %d bytes", obj.getClass().getName(), size));            

            buffer.push((byte)size);
        } else if(limitAnnotation.limitation()==JumpLimited.Limitation.TWO_BYTES_LITTLE_ENDIAN_LENGTH) {
            if(size>0xffff) throw new JumpException(String.format("Class '%s' has tow bytes length indicator byte actual length is %d bytes", obj.getClass().getName(), size));
            BinaryPacker.pushUnsignedShort(buffer, size, ByteOrder.LITTLE_ENDIAN);
        } else if(limitAnnotation.limitation()==JumpLimited.Limitation.TWO_BYTES_BIG_ENDIAN_LENGTH) {
            if(size>0xffff) throw new JumpException(String.format("Class '%s' has two bytes length indicator byte actual length is %d bytes", obj.getClass().getName(), size));
            BinaryPacker.pushUnsignedShort(buffer, size, ByteOrder.BIG_ENDIAN);
        } else if(limitAnnotation.limitation()==JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH) {
            BinaryPacker.pushUnsigned(buffer, size, 4, ByteOrder.BIG_ENDIAN);
        } else if(limitAnnotation.limitation()==JumpLimited.Limitation.ONE_BCD) {
            if(size>99) throw new JumpException(String.format("Class '%s' has two BCD nibbles length indicator byte actual length is %d bytes", obj.getClass().getName(), size));            
            // For example, a size of 42 becomes one byte whose nibbles are 4 and 2.
            BinaryPacker.pushBcd(buffer, size, 1);
        } else if(limitAnnotation.limitation()==JumpLimited.Limitation.TWO_BCD) {
            if(size>9999) throw new JumpException(String.format("Class '%s' has four BCD nibbles length indicator byte actual length is %d bytes", obj.getClass().getName(), size));            
            BinaryPacker.pushBcd(buffer, size, 2);
        } else if(limitAnnotation.limitation()==JumpLimited.Limitation.THREE_BCD) {
            if(size>999999) throw new JumpException(String.format("Class '%s' has six BCD nibbles length indicator byte actual length is %d bytes", obj.getClass().getName(), size));            
            BinaryPacker.pushBcd(buffer, size, 3);
        } else if(limitAnnotation.limitation()==JumpLimited.Limitation.BERTLV) {
            // BER-TLV lengths below 0x80 take one byte. Larger ones start with 0x80 plus the
            // number of length bytes that follow, so 200 gives 0x81 0xC8 and 300 gives 0x82 0x01
            // 0x2C. Sizes from 0x1000000 up are refused.
            if(size<0x80) {
                buffer.push((byte) size);
            } else if(size<0x100) {
                buffer.push((byte) 0x81);
                buffer.push((byte) size);
            } else if(size<0x10000) {
                buffer.push((byte) 0x82);
                BinaryPacker.pushUnsignedShort(buffer, size, ByteOrder.BIG_ENDIAN);                
            } else if(size<0x1000000) {
                buffer.push((byte) 0x83);                
                BinaryPacker.pushUnsigned(buffer, size, 3, ByteOrder.BIG_ENDIAN);                                
            } else {
                throw new JumpException(String.format("Class '%s' has too long binary values for BERTLV (%d bytes)", obj.getClass().getName(), size));            
                
            }            
        }		
    }
    
    /**
     * Reads a length prefix in the format the annotation selects, mirroring writeStructureSize; cl
     * is used only in an error message. A limitation without a branch here throws JumpException,
     * and running out of bytes is also turned into a JumpException.
     */
    public static int readStructureSize(JumpLimited limitAnnotation, FifoBuffer buffer, Class<?> cl) throws JumpException {
        try{        
            int len;
            if(limitAnnotation.limitation()==JumpLimited.Limitation.ONE_BYTE_LENGTH) {            
                len = buffer.popByte();
            } else if(limitAnnotation.limitation()==JumpLimited.Limitation.TWO_BYTES_LITTLE_ENDIAN_LENGTH ){			
                len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.LITTLE_ENDIAN);				
            } else if(limitAnnotation.limitation()==JumpLimited.Limitation.TWO_BYTES_BIG_ENDIAN_LENGTH) {
                len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);				
            } else if(limitAnnotation.limitation() == JumpLimited.Limitation.ONE_BCD) {
                len = BinaryPacker.popBcdByte(buffer);
            } else if(limitAnnotation.limitation() == JumpLimited.Limitation.TWO_BCD) {
                len = BinaryPacker.popBcdShort(buffer);
            } else if(limitAnnotation.limitation() == JumpLimited.Limitation.THREE_BCD) {
                len = (int)BinaryPacker.popBcd(buffer, 3);
            } else if(limitAnnotation.limitation() == JumpLimited.Limitation.FOUR_BYTES_BIG_ENDIAN_LENGTH) {
                len = (int)BinaryPacker.popUnsigned(buffer, 4, ByteOrder.BIG_ENDIAN);
            } else if(limitAnnotation.limitation() == JumpLimited.Limitation.BERTLV) {
                // If the first byte's high bit is clear, that byte is the length. If it is set,
                // the low seven bits give how many length bytes follow, 1 to 3 here. For example,
                // 0x82 0x01 0x2C reads two more bytes and yields 300, while 0x84 reaches the error
                // branch.
                len = buffer.popByte();
                if( (len&0x80)!=0 )  {
                    if( (len&0x7f)==1)  {
                        len = buffer.popByte();
                    } else if((len&0x7f)==2) {
                        len = BinaryPacker.popUnsignedShort(buffer, ByteOrder.BIG_ENDIAN);
                    } else if( (len&0x7f)==3) {
                        len = (int) BinaryPacker.popUnsigned(buffer, 3, ByteOrder.BIG_ENDIAN);
                    } else {
                        throw new JumpException(String.format("Only 1,2,3 and 4 bytes for BERTLV length are supported but not %d in class %s", len&0x7f, cl.getName()) );                    
                    }
                }
            } else {
                throw new JumpException("Unknown data limitation");
            }
            return len;
        } catch(BufferUnderflowException e) {
            throw new JumpException("Unexpected buffer end reached", e);
        }
    }
    
    /**
     * Searches clazz and then each superclass for a field declared under that name, of any
     * visibility, so a subclass field hides one with the same name higher up. If no class up to
     * Object declares it, JumpException is thrown, and a SecurityException from reflection is
     * wrapped the same way.
     */
    public static Field getField(Class<?> clazz, String name) throws JumpException {
        
        Class<?> currentClazz = clazz;
        
        try {
            
            do {
                
                try {
                    return currentClazz.getDeclaredField(name);
                } catch(NoSuchFieldException e) {
                    // not declared here, try the superclass
                    currentClazz = currentClazz.getSuperclass();
                }
                
            }while(currentClazz!=null);
            
        }catch(SecurityException e) {
            throw new JumpException(e.getMessage(), e);
        }

        throw new JumpException(String.format("No field '%s' in class '%s'", name, clazz.getName()));
    }

    /**
     * Collects the declared fields of every visibility, static ones included, from clazz up to but
     * not including Object, with each subclass's fields before its superclass's. No field is
     * filtered out here.
     */
    public static List<Field> getAllFields(Class<?> clazz) {
        
        List<Field> result = new ArrayList<Field>();
        
        Class<?> currentClazz = clazz;
        
        while(currentClazz!=null && currentClazz!=Object.class) {            
            for(Field f: currentClazz.getDeclaredFields()) {
                result.add(f);
            }         
            
            currentClazz = currentClazz.getSuperclass();
            
        }
        
        return result;       
    }

    /**
     * Stores value through a public setter when one exists, and otherwise by direct field access,
     * which is allowed only for public fields. The setter must take exactly the field's declared
     * type; one taking a supertype is not found, and the field is then written directly or
     * rejected. Reflection and setter failures come back as JumpException, with the cause kept.
     */
    public static void setValue(Field field, Object object, Object value ) throws JumpException {
        
        Method setter = null;
        
        try {
            setter = getSetter(field);            
        } catch (NoSuchMethodException e) {
            if(!Modifier.isPublic(field.getModifiers())) {
                throw new JumpException(String.format("Field '%s' of class '%s' must be public if used without setter", field.getName(), field.getDeclaringClass().getName()));
            }
        }
        
        try {
            
            if(setter!=null) {
                setter.invoke(object, value);
            }else {
                field.set(object, value);
            }
            

        } catch (IllegalArgumentException e) {
            throw new JumpException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new JumpException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new JumpException(e.getMessage(), e);
        }		
    }
    
    /**
     * Builds the name by upper-casing the first letter of the field name, so an int field count is
     * looked up as setCount(int). getMethod finds only public methods of the declaring class,
     * inherited ones included.
     */
    public static Method getSetter(Field field) throws SecurityException, NoSuchMethodException {
        return field.getDeclaringClass().getMethod("set"+
                ( Character.toUpperCase(field.getName().charAt(0)) ) + 
                    field.getName().substring(1), field.getType());
    }

    /**
     * boolean and Boolean fields are looked up as isX and all others as getX, both without
     * parameters. A Boolean field that offers only getX therefore falls back to direct field
     * access.
     */
    public static Method getGetter(Field field) throws SecurityException, NoSuchMethodException {

        if(field.getType() == Boolean.class || field.getType() == boolean.class) {
            return field.getDeclaringClass().getMethod("is"+
                    ( Character.toUpperCase(field.getName().charAt(0)) ) + 
                        field.getName().substring(1));
        }else {
            return field.getDeclaringClass().getMethod("get"+
                    ( Character.toUpperCase(field.getName().charAt(0)) ) + 
                        field.getName().substring(1));
        }
    }
    
    /**
     * Mirrors setValue: a public getter wins; otherwise the field must be public and is read
     * directly.
     */
    public static Object getValue(Field field, Object object) throws JumpException {		

        Method getter = null;

        try {
            getter = getGetter(field);
        } catch (NoSuchMethodException e) {
            if(!Modifier.isPublic(field.getModifiers())) {
                throw new JumpException(String.format("Field '%s' of class '%s' must be public if used without getter", field.getName(), field.getDeclaringClass().getName()));
            }
        }
        
        try {

            return getter!=null ? getter.invoke(object) : field.get(object);
        
        } catch (IllegalArgumentException e) {
            throw new JumpException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new JumpException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new JumpException(e.getMessage(), e);
        }
    }
    
    @Override
    public TypeMarshaller getFieldMarshaller(Annotation[] a) {
        TypeMarshaller found = null;
        
        for(Annotation an: a) {            
            if(marshallers.containsKey(an.annotationType())) {
                found = marshallers.get(an.annotationType());
                if(!an.annotationType().getAnnotation(JumpType.class).scalar()) {
                    return found;
                }
            }
        }		
        
        return found;
    }

    @Override
    public TypeMarshaller getScalarMarshaller(Annotation[] a) {
        TypeMarshaller found = null;
        
        for(Annotation an: a) {            
            if(marshallers.containsKey(an.annotationType()) && an.annotationType().getAnnotation(JumpType.class).scalar()) {
                found = marshallers.get(an.annotationType());
                break;
            }
        }		
        
        return found;
    }

    @Override
    public TypeMarshaller getStructureMarshaller(Class<?> clazz) {
        TypeMarshaller m;
        for(Annotation a: clazz.getAnnotations()) {
            m = complexTypeMarshallers.get(a.annotationType());            
            if(m!=null) return m;
        }
        return null;
    }

    @Override
    public Object unmarshal(FifoBuffer in) throws JumpException {
        
        MarshallingContext context = new MarshallingContext(in, this);
        
        if(headerMarshaller != null) {
            // The new context starts without a root class, so only the header chain can supply it
            // here.
            headerMarshaller.unmarshallHeader(context);
        }
        
        if(context.getRootClass()==null) {
            throw new JumpException("No method to get root class. Forget header marshaller?");
        }
        
        try {
        
            return new ComplexTypeMarshaller().unmarshall(null, context.getRootClass(), null, context);
            
        } catch (RuntimeException e) {
            throw new JumpException("Incorrect data", e);
        } catch(BufferUnderflowException e) {
            throw new JumpException("Buffer underrun", e);
        }
    }
}
