/*
 * Sits in a MINA filter chain and converts between ProtocolUnit objects and IoBuffers through the
 * supplied ProtocolUnitFactory. On write it encodes the unit and passes down a wrapper request
 * that exposes the buffer but keeps the original request. On receive it decodes each IoBuffer into
 * a unit. On sent it unwraps the request again, so filters and handlers above see the unit they
 * wrote.
 */
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;
import ru.evdebex.jump.protocol.spi.ProtocolUnitFactory;

public class ProtocolUnitFilter extends IoFilterAdapter {

    private ProtocolUnitFactory unitFactory;

    public ProtocolUnitFilter(ProtocolUnitFactory unitFactory) {
	this.unitFactory = unitFactory;
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
    	throws Exception {
	// Any other message type fails the write with JumpException, so every request passed down is a
	// UnitWriteRequest.
	if (!(writeRequest.getMessage() instanceof ProtocolUnit)) {
	    throw new JumpException("Message to write is not a ProtocolUnit");
	}

	IoBuffer buf = unitFactory.writeUnit((ProtocolUnit) writeRequest.getMessage());

	super.filterWrite(nextFilter, session, new UnitWriteRequest(buf, writeRequest));

    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message)
    	throws Exception {
	// Decoding needs the raw buffer; any other object, such as one already decoded, throws
	// JumpException.
	if (!(message instanceof IoBuffer)) {
	    throw new JumpException("Messages is not IoBuffer!");
	}

	ProtocolUnit unit = unitFactory.readUnit((IoBuffer) message);
	nextFilter.messageReceived(session, unit);
    }

    /**
     * The cast relies on filterWrite having wrapped every request it forwarded.
     */
    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
    	throws Exception {
	// we need to restore original write request
	super.messageSent(nextFilter, session, ((UnitWriteRequest) writeRequest).getParentRequest());
    }

    /**
     * Overrides only getMessage, so later filters write the encoded buffer while every other
     * request detail comes from the parent.
     */
    static class UnitWriteRequest extends WriteRequestWrapper {
	private IoBuffer buf;

	public UnitWriteRequest(IoBuffer buf, WriteRequest parentRequest) {
	    super(parentRequest);
	    this.buf = buf;
	}

	@Override
	public IoBuffer getMessage() {
	    return buf;
	}

    }

}
