/*
 * Write request wrapper whose message is a ProtocolUnit; the wrapped request stays reachable as
 * parent, so completion can be reported against it.
 */
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

import ru.evdebex.jump.protocol.spi.ProtocolUnit;

public class MessageWriteRequest extends WriteRequestWrapper {

    private ProtocolUnit message;
    
    public MessageWriteRequest(ProtocolUnit message, WriteRequest request) {
        super(request);
        this.message = message;
    }
    
    @Override
    public ProtocolUnit getMessage() {
        return message;
    }
}
