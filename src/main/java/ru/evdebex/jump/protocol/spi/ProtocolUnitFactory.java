package ru.evdebex.jump.protocol.spi;

import org.apache.mina.core.buffer.IoBuffer;

import ru.evdebex.jump.JumpException;

/**
 * Converts units to and from IoBuffers. Reading and writing must use the same layout so that a
 * written unit reads back.
 */
public interface ProtocolUnitFactory {

    /**
     * Reads a protocol message from its serialized form (wrapped in IoBuffer)
     */
    ProtocolUnit readUnit(IoBuffer msg) throws JumpException;

    /**
     * Writes protocol message to serialized byte stream (in IoBuffer)
     */
    IoBuffer writeUnit(ProtocolUnit unit) throws JumpException;

}
