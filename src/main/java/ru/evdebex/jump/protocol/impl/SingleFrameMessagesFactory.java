/*
 * Encodes a ProtocolMessageImpl as optional header fields followed by its body, and decodes that
 * same layout back. Both ends must use the same usePriority and useChannels flags, because the
 * reader consumes header bytes only when a flag is on. The constructor sets useSequence to false.
 */
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.buffer.IoBuffer;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;
import ru.evdebex.jump.protocol.spi.ProtocolUnitFactory;

public class SingleFrameMessagesFactory implements ProtocolUnitFactory {

    private boolean usePriority;
    private boolean useChannels;
    private boolean useSequence;

    public SingleFrameMessagesFactory(boolean usePriority, boolean useChannels) {
	this.usePriority = usePriority;
	this.useChannels = useChannels;
	this.useSequence = false;
    }

    @Override
    public ProtocolUnit readUnit(IoBuffer buffer) throws JumpException {
	int priority = 0;
	int seq = 0;
	int channel = 0;
	if (this.useChannels) {
	    // Channel and priority take one unsigned byte each, and a priority byte above 7 makes the
	    // message constructor throw IllegalArgumentException.
	    channel = buffer.getUnsigned();
	}
	if (this.usePriority) {
	    priority = buffer.getUnsigned();
	}
	if (this.useSequence) {
	    seq = buffer.getInt();
	}

	// Every byte after the header is body: with both flags on, the bytes 05 02 09 give channel 5,
	// priority 2 and body {9}.
	byte[] body = new byte[buffer.remaining()];
	buffer.get(body);

	return new ProtocolMessageImpl(channel, priority, body);
    }

    @Override
    public IoBuffer writeUnit(ProtocolUnit unit) throws JumpException {
	if (!(unit instanceof ProtocolMessageImpl)) {
	    throw new JumpException("Encoding unit is not a ProtocolFrameImpl object");
	}

	ProtocolMessageImpl msg = (ProtocolMessageImpl) unit;

	IoBuffer buffer = IoBuffer.allocate(msg.getBuffer().limit());
	// The header bytes add to the body-sized allocation, so auto-expand lets the puts grow the
	// buffer.
	buffer.setAutoExpand(true);

	if (this.useChannels) {
	    buffer.put((byte) msg.getChannel());
	}
	if (this.usePriority) {
	    buffer.put((byte) msg.getPriority());
	}
	if (this.useSequence) {
	    buffer.putInt(msg.getSequence());
	}
	buffer.put(msg.getBody());
	// flip sets the limit to the bytes written and the position to 0, so the buffer reads from its
	// start.
	buffer.flip();

	return buffer;
    }

}
