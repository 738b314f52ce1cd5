/*
 * Converts between application objects and byte-bodied protocol units. On write, the wrapped
 * object is marshalled into a FifoBuffer and sent on as a ProtocolMessageImpl that keeps the
 * wrapper's channel and priority. On read, a unit's body is unmarshalled and passed up inside a
 * new MarshalledObjectWrapper. messageSent swaps the ObjectWriteRequest back for the caller's
 * request, so upstream filters see the request they issued.
 */
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

import ru.evdebex.jump.binding.Marshaller;
import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;

/**
 * Filter for streams-based marshallers.
 * 
 * 
 */
public class MarshallerFilter extends IoFilterAdapter {

	private Marshaller marshaller;

	public MarshallerFilter(Marshaller marshaller) {
		this.marshaller = marshaller;
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
			throws Exception {
		if (!(writeRequest.getMessage() instanceof MarshalledObjectWrapper)) {
			throw new IllegalArgumentException("Message is not a MarshalledObjectWrapper.");
		}
		MarshalledObjectWrapper wrapper = (MarshalledObjectWrapper) writeRequest.getMessage();

		FifoBuffer out = new FifoBuffer();
		marshaller.marshall(wrapper.getObject(), out);

		// The original request becomes the parent, so messageSent can recover it.
		super.filterWrite(nextFilter, session, new ObjectWriteRequest(new ProtocolMessageImpl(wrapper.getChannel(),
				wrapper.getPriority(), out.toByteArray()), writeRequest));
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message)
			throws Exception {
		if (!(message instanceof ProtocolUnit)) {
			throw new IllegalArgumentException("Incoming data is not a ProtocolUnit. Forget to add MessageFilter or similar?");
		}
		ProtocolUnit msg = (ProtocolUnit) message;

		Object res = marshaller.unmarshal(new FifoBuffer(msg.getBody()));
		super.messageReceived(nextFilter, session, new MarshalledObjectWrapper(msg.getChannel(), msg.getPriority(), res));
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
			throws Exception {
		super.messageSent(nextFilter, session, ((ObjectWriteRequest) writeRequest).getParentRequest());
	}

	/**
	 * Replaces the message seen downstream with the encoded ProtocolUnit, while keeping the
	 * caller's request as parent.
	 */
	public static class ObjectWriteRequest extends WriteRequestWrapper {
		private ProtocolUnit message;

		public ObjectWriteRequest(ProtocolUnit message, WriteRequest parentRequest) {
			super(parentRequest);
			this.message = message;
		}

		@Override
		public ProtocolUnit getMessage() {
			return message;
		}

	}
}
