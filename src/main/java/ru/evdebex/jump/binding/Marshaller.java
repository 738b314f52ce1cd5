/*
 * Holds the process-wide registries that map field annotations to type encoders, condition
 * annotations to field presencers, and class-level structure annotations to structure encoders.
 * The static block fills these when the class is loaded, and the public register methods can add
 * to them later. The factory methods build a MarshallerImpl around a chain of header marshallers,
 * a version header and/or a class header. The abstract methods define the encode, decode and
 * encoder-lookup operations that MarshallerImpl implements on top of these shared maps.
 */
package ru.evdebex.jump.binding;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.annotation.DataSize;
import ru.evdebex.jump.annotation.JumpStructure;
import ru.evdebex.jump.annotation.JumpTag;
import ru.evdebex.jump.annotation.JumpTaggedStructure;
import ru.evdebex.jump.binding.impl.MarshallerImpl;
import ru.evdebex.jump.binding.impl.headers.ChainedHeaderMarshaller;
import ru.evdebex.jump.binding.impl.headers.ClassHeader;
import ru.evdebex.jump.binding.impl.headers.SingleClassHeader;
import ru.evdebex.jump.binding.impl.headers.VersionHeader;
import ru.evdebex.jump.binding.impl.presencer.BitPresencer;
import ru.evdebex.jump.binding.impl.presencer.BooleanPresencer;
import ru.evdebex.jump.binding.impl.presencer.EnumConditionPresencer;
import ru.evdebex.jump.binding.impl.presencer.OptionalFieldPresencer;
import ru.evdebex.jump.binding.impl.presencer.RangeConditionPresencer;
import ru.evdebex.jump.binding.impl.presencer.VersionPresencer;
import ru.evdebex.jump.binding.impl.types.AbstractTagMarshaller;
import ru.evdebex.jump.binding.impl.types.BCDMarshaller;
import ru.evdebex.jump.binding.impl.types.BinaryMarshaller;
import ru.evdebex.jump.binding.impl.types.BitmapMarshaller;
import ru.evdebex.jump.binding.impl.types.BooleanMarshaller;
import ru.evdebex.jump.binding.impl.types.CollectionMarshaller;
import ru.evdebex.jump.binding.impl.types.ComplexTypeMarshaller;
import ru.evdebex.jump.binding.impl.types.EnumMarshaller;
import ru.evdebex.jump.binding.impl.types.GeneralIntMarshaller;
import ru.evdebex.jump.binding.impl.types.GeneralRealMarshaller;
import ru.evdebex.jump.binding.impl.types.StringMarshaller;
import ru.evdebex.jump.binding.impl.types.StructureMarshaller;
import ru.evdebex.jump.binding.impl.types.TaggedStructureMarshaller;
import ru.evdebex.jump.binding.impl.types.TagsMarshaller;
import ru.evdebex.jump.binding.impl.types.TimeMarshaller;
import ru.evdebex.jump.binding.spi.FieldPresencer;
import ru.evdebex.jump.binding.spi.JumpType;
import ru.evdebex.jump.binding.spi.TypeMarshaller;
import ru.evdebex.jump.buffer.FifoBuffer;

public abstract class Marshaller
{

    protected static Map<Class<?>, TypeMarshaller> marshallers = new HashMap<Class<?>, TypeMarshaller>();
    /**
     * Keyed by presencer instance and ordered by getPriorityOrder(), then by class name, so
     * presencers with equal priority are all kept. Registering the same class again replaces its
     * condition set.
     */
    protected static SortedMap<FieldPresencer, Set<Class<?>>> presencers = new TreeMap<FieldPresencer, Set<Class<?>>>(new PresencerPrioritySorter());
    /**
     * Maps a class-level annotation to the marshaller used for the whole structure.
     * getStructureMarshaller reads it, and only the static block fills it.
     */
    protected static Map<Class<?>, TypeMarshaller> complexTypeMarshallers = new HashMap<Class<?>, TypeMarshaller>();
    
    
    static {
        
        // Runs once, when the class is first loaded, so every marshaller built afterwards sees
        // these built-in types. The order matters only when two classes list the same annotation,
        // because the later put wins.
        registerMarshaller(GeneralIntMarshaller.class);
        registerMarshaller(BooleanMarshaller.class);
        registerMarshaller(GeneralRealMarshaller.class);
        registerMarshaller(StringMarshaller.class);
        registerMarshaller(ComplexTypeMarshaller.class);
        registerMarshaller(CollectionMarshaller.class);
        registerMarshaller(BitmapMarshaller.class);
        registerMarshaller(EnumMarshaller.class);
        registerMarshaller(TimeMarshaller.class);
        registerMarshaller(BCDMarshaller.class);
        registerMarshaller(BinaryMarshaller.class);
        registerMarshaller(TagsMarshaller.class);
        registerMarshaller(AbstractTagMarshaller.class);
        
        // The presencer map is sorted by priority, so the order of these calls does not decide the
        // order of its entries.
        registerPresencer(OptionalFieldPresencer.class);
        registerPresencer(BooleanPresencer.class);
        registerPresencer(RangeConditionPresencer.class);
        registerPresencer(BitPresencer.class);
        registerPresencer(VersionPresencer.class);
        registerPresencer(EnumConditionPresencer.class);
        
        // These two are created directly rather than through registerMarshaller, so they need no
        // @SupportedTypes annotation.
        complexTypeMarshallers.put(JumpStructure.class, new StructureMarshaller());     
        complexTypeMarshallers.put(JumpTaggedStructure.class, new TaggedStructureMarshaller());             

    }               
    
    public static void registerMarshaller(Class<? extends TypeMarshaller> m) {
        
        if(!m.isAnnotationPresent(TypeMarshaller.SupportedTypes.class)) throw new IllegalArgumentException("No annotation @SupportedTypes found");
        
        try {
            
            TypeMarshaller o = m.newInstance();
            
            for(Class<? extends Annotation> c: m.getAnnotation(TypeMarshaller.SupportedTypes.class).value()) {
                
                if(!c.isAnnotationPresent(JumpType.class)) throw new IllegalArgumentException("No annotation @JumpType found for type "+c.getName());
                
                marshallers.put(c, o);
            }
            
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Orders the keys of the presencer map. For example, priorities 2 and 5 make the priority-2
     * presencer come first, and two different classes that share priority 3 are ordered by class
     * name.
     */
    private static class PresencerPrioritySorter implements Comparator<FieldPresencer>
    {
        @Override
        public int compare(FieldPresencer o1, FieldPresencer o2) {
            // Compares instead of subtracting, because subtracting priorities can overflow for
            // extreme values and flip the sign of the result. Equal priorities fall back to the
            // class name, so one presencer does not replace another.
            return o1.getPriorityOrder() < o2.getPriorityOrder() ? -1
                : o1.getPriorityOrder() > o2.getPriorityOrder() ? 1
                    : o1.getClass().getName().compareTo(o2.getClass().getName());
        }
    }
    
    public static void registerPresencer(Class<? extends FieldPresencer> p) {
        
        if(!p.isAnnotationPresent(FieldPresencer.SupportedConditions.class)) throw new IllegalArgumentException("No annotation @SupportedTypes found");
        
        try {
            
            FieldPresencer o = p.newInstance();
            
            presencers.put(o, new HashSet<Class<?>>(Arrays.asList(p.getAnnotation(FieldPresencer.SupportedConditions.class).value())));

        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    /**
     * The version header is passed to the chain ahead of a class header built from the given root
     * classes.
     */
    public static Marshaller createVersionedMultiClassMarshaller(int version, Class<?> ...roots) {
        return new MarshallerImpl(new ChainedHeaderMarshaller(new VersionHeader(version), new ClassHeader(roots)));
    }

    public static Marshaller createVersionedSingleClassMarshaller(int version, Class<?> root) {
        return new MarshallerImpl(new ChainedHeaderMarshaller(new VersionHeader(version), new SingleClassHeader(root)));
    }

    /**
     * The chain holds only a single-class header, with no version header.
     */
    public static Marshaller createSingleClassMarshaller(Class<?> root) {
        return new MarshallerImpl(new ChainedHeaderMarshaller( new SingleClassHeader(root)));
    }

    public static Marshaller createMultiClassMarshaller(Class<?> ...roots) {
        return new MarshallerImpl(new ChainedHeaderMarshaller(new ClassHeader(roots)));
    }

    /**
     * Same as the other multi-class factory, but passes idSize and idByteOrder on to the class
     * header.
     */
    public static Marshaller createMultiClassMarshaller(DataSize idSize, ByteOrder idByteOrder, Class<?> ...roots) {
        return new MarshallerImpl(new ChainedHeaderMarshaller(new ClassHeader(idSize, idByteOrder, roots)));
    }

    /**
     * MarshallerImpl writes the header chain, if there is one, and then the object into out.
     */
    public abstract void marshall(Object obj, FifoBuffer out) throws JumpException;

    public abstract void marshall(Object obj, OutputStream out) throws JumpException, IOException;

    /**
     * Returns the decoded root object; in MarshallerImpl a header must have set the root class, or
     * a JumpException is thrown.
     */
    public abstract Object unmarshal(FifoBuffer in) throws JumpException;

    /**
     * Lookups used while encoding fields, which MarshallerImpl resolves against the static
     * registries above.
     */
    public abstract TypeMarshaller getFieldMarshaller(Annotation[] a);

    public abstract TypeMarshaller getScalarMarshaller(Annotation[] a);

    /**
     * MarshallerImpl returns null when the class carries none of the structure annotations, rather
     * than throwing.
     */
    public abstract TypeMarshaller getStructureMarshaller(Class<?> clazz) throws JumpException;

    
    public static int getTagId(Object o) throws IllegalArgumentException {
        JumpTag jumpTag = o.getClass().getAnnotation(JumpTag.class);
        if(jumpTag==null) {
            throw new IllegalArgumentException("Not a tagged object");
        } else {
            return jumpTag.value();
        }        
    }
    
}
