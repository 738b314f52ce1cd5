/*
 * Holds a single-frame message made of channel, priority and sequence, with a body kept in a MINA
 * IoBuffer. The constructor range-checks channel and priority and wraps the given array, so the
 * buffer starts over the caller's bytes rather than a copy. addBody grows the body by writing at
 * the limit. getBody, hashCode and equals all read bytes from index 0 up to the limit, so the
 * limit marks where the body ends.
 */
package ru.evdebex.jump.protocol.impl;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

import ru.evdebex.jump.protocol.spi.ProtocolUnit;

public class ProtocolMessageImpl implements ProtocolUnit {

    private int channel;
    private int priority;
    private IoBuffer buffer;
    private int sequence;

    @Override
    public String toString() {
	return "ProtocolMessageImpl [channel=" + channel + ", priority=" + priority + ", body="
		+ Arrays.toString(getBody()) + "]";
    }

    public ProtocolMessageImpl(int channel, int priority, byte[] body)
	    throws IllegalArgumentException {
	if (channel < 0 || channel > 255) {
	    throw new IllegalArgumentException("Channel number must be in 0..255 range");
	}
	if (priority < 0 || priority > 7) {
	    throw new IllegalArgumentException("Priority must be in 0..7 range");
	}

	this.channel = channel;
	this.priority = priority;
	// wrap leaves position 0 and limit body.length, so the limit equals the body length from the
	// start.
	this.buffer = IoBuffer.wrap(body);
    }

    public ProtocolMessageImpl(int channel, int priority) throws IllegalArgumentException {
	this(channel, priority, new byte[0]);
    }

    @Override
    public int getChannel() {
	return channel;
    }

    @Override
    public int getPriority() {
	return priority;
    }

    public IoBuffer getBuffer() {
	return buffer;
    }

    @Override
    public int getSequence() {
	return sequence;
    }

    @Override
    public void setSequence(int sequence) {
	this.sequence = sequence;
    }

    public void addBody(byte[] body) {
	// Appends after the current body, also for a message built with one.
	this.buffer.position(this.buffer.limit());
	// expand raises the limit to position plus body.length, for example from 3 to 5 when a 3-byte
	// body gets 2 more bytes.
	this.buffer.expand(body.length);
	this.buffer.put(body);
    }

    @Override
    public byte[] getBody() {
	// Copies from array() up to the limit and ignores position, which depends on a heap buffer
	// whose body starts at array index 0, as wrap gives.
	byte[] res = new byte[this.buffer.limit()];
	System.arraycopy(buffer.array(), 0, res, 0, buffer.limit());

	return res;
    }

    /**
     * Hashes body content, channel and priority, the fields equals compares. Sequence plays no
     * part in either.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((buffer == null) ? 0 : Arrays.hashCode(getBody()));
	result = prime * result + channel;
	result = prime * result + priority;
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	ProtocolMessageImpl other = (ProtocolMessageImpl) obj;
	if (buffer == null) {
	    if (other.buffer != null)
		return false;
	} else if (!Arrays.equals(getBody(), other.getBody()))
	    return false;
	if (channel != other.channel)
	    return false;
	if (priority != other.priority)
	    return false;
	return true;
    }

}
