/*
 * Wraps each outgoing write in a fresh MessageWriteRequest carrying the ProtocolUnit, which
 * FramingFilter casts to and uses as its send-status key, and unwraps one level in messageSent.
 */
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

import ru.evdebex.jump.protocol.spi.ProtocolUnit;

/**
 * Wraps outgoing protocol units into <code>MessageWriteRequest</code> objects
 * and unwraps them again when the message has been sent.
 * 
 */
public class MessageFilter extends IoFilterAdapter {

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
            throws Exception {
        if (!(writeRequest instanceof MessageWriteRequest)) {
            if (!(writeRequest.getMessage() instanceof ProtocolUnit)) {
                throw new IllegalArgumentException("Sending message is not a Protocol Unit! Forgot MarshallerFilter?");
            }
            nextFilter.filterWrite(session, new MessageWriteRequest((ProtocolUnit) writeRequest.getMessage(), writeRequest));
        } else {
            // An incoming MessageWriteRequest is wrapped again rather than passed through, so each
            // write gets its own wrapper whose parent is the incoming request.
            nextFilter.filterWrite(session, new MessageWriteRequest(((MessageWriteRequest) writeRequest).getMessage(), writeRequest));
        }
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
            throws Exception {
        // Unwrapping one level hands upstream the request this filter received.
        super.messageSent(nextFilter, session, ((MessageWriteRequest) writeRequest).getParentRequest());
    }
}
