/*
 * Contract that writes and reads a header through a MarshallingContext; either direction may throw
 * JumpException.
 */
package ru.evdebex.jump.binding.spi;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.binding.impl.MarshallingContext;

public interface HeaderMarshaller {
    public void marshallHeader(MarshallingContext context) throws JumpException;
    public void unmarshallHeader(MarshallingContext context)  throws JumpException;
}
