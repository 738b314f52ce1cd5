/*
 * Carries the state of one encode or decode call: the buffer being read or written, the marshaller
 * whose lookups apply, the format version, the root class, and a property map shared by every step
 * of that call. MarshallerImpl creates a new one for each marshall and unmarshal call.
 */
package ru.evdebex.jump.binding.impl;

import java.util.Properties;

import ru.evdebex.jump.buffer.FifoBuffer;

public class MarshallingContext
{

    private MarshallerImpl marshaller;
    private FifoBuffer buffer;
    /**
     * Starts at 0 unless the four-argument constructor or setVersion supplies it.
     */
    private int version;
    private Class<?> rootClass;
    private Properties marshallProperties = new Properties();

    public MarshallingContext(FifoBuffer buffer, MarshallerImpl marshaller) {
        this.buffer = buffer;
        this.marshaller = marshaller;
    }

    public MarshallingContext(FifoBuffer buffer, MarshallerImpl marshaller, int version, Class<?> rootClass) {
        this.buffer = buffer;
        this.marshaller = marshaller;
        this.version = version;
        this.rootClass = rootClass;
    }

    public MarshallerImpl getMarshaller() {
        return marshaller;
    }

    public FifoBuffer getBuffer() {
        return buffer;
    }

    public int getVersion() {
        return version;
    }

    public Class<?> getRootClass() {
        return rootClass;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setRootClass(Class<?> c) {
        this.rootClass = c;
    }

    public Object getProperty(String name) {
        return marshallProperties.get(name);
    }
    
    /**
     * Returns def when no value is stored under name.
     */
    public Object getProperty(String name, Object def) {
        Object val = marshallProperties.get(name);
        return val==null ? def : val;
    }

    public void setProperty(String name, Object val) {
        marshallProperties.put(name, val);
    }

    /**
     * Replaces the buffer that later steps use; the version, root class and properties stay as
     * they are.
     */
    public void setBuffer(FifoBuffer buffer) {
        this.buffer = buffer;
    }
    
    
}
