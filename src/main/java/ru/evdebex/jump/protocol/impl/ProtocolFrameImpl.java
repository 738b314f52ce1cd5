/*
 * Holds one frame of a message: its channel, priority, sequence, frame number and total frame
 * count, plus a body kept in a FifoBuffer. The main constructor checks each header field against
 * the range it must fit and limits the initial body to ProtocolUnit.MAX_FRAME_SIZE before pushing
 * the given slice in. The shorter constructors delegate to it with a whole array or an empty one.
 * addBody appends more bytes later without repeating those checks.
 */
package ru.evdebex.jump.protocol.impl;

import java.util.Arrays;

import ru.evdebex.jump.buffer.FifoBuffer;
import ru.evdebex.jump.protocol.spi.ProtocolFrame;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;

public class ProtocolFrameImpl implements ProtocolFrame {

    private int channel;
    private int priority;
    private int frameNo; // frame number in the message
    private int totalFrames;
    private int sequence;
    private FifoBuffer body;

    @Override
    public String toString() {
	return "ProtocolFrameImpl [channel=" + channel + ", priority=" + priority + ", sequence=" + sequence + ", frameNo="
		+ frameNo + ", totalFrames=" + totalFrames + ", body=" + Arrays.toString(getBody()) + "]";
    }

    /**
     * Channel must be 0..255, priority 0..7, frame number and total 0..65535, and len
     * 0..MAX_FRAME_SIZE. seq is stored without a check. ofs and len pick the slice of body that is
     * pushed: for example, ofs 2 and len 3 take body[2], body[3] and body[4].
     */
    public ProtocolFrameImpl(int c, int p, int seq, int frNo, int total, byte[] body, int ofs, int len)
	    throws IllegalArgumentException {

	if (c < 0 || c > 255) {
	    throw new IllegalArgumentException("Channel number must be in 0..255 range");
	}
	if (p < 0 || p > 7) {
	    throw new IllegalArgumentException("Priority must be in 0..7 range");
	}
	if (len < 0 || len > ProtocolUnit.MAX_FRAME_SIZE) {
	    throw new IllegalArgumentException("ProtocolFrameImpl size cannot exceed " + ProtocolUnit.MAX_FRAME_SIZE + " bytes");
	}
	if (frNo < 0 || frNo > 65535) {
	    throw new IllegalArgumentException("ProtocolFrameImpl number cannot exceed 65535");
	}
	if (total < 0 || total > 65535) {
	    throw new IllegalArgumentException("Total frames cannot exceed 65535");
	}

	channel = c;
	priority = p;
	sequence = seq;
	frameNo = frNo;
	totalFrames = total;
	this.body = new FifoBuffer(len);
	this.body.push(body, ofs, len);
    }

    public ProtocolFrameImpl(int c, int p, int seq, int frNo, int total, byte[] body) throws IllegalArgumentException {
	// Uses the whole array, so a null body throws NullPointerException here, before any range
	// check runs.
	this(c, p, seq, frNo, total, body, 0, body.length);
    }

    public ProtocolFrameImpl(int c, int p, int seq, int frNo, int total) throws IllegalArgumentException {
	// Starts with an empty body, which addBody can fill afterwards.
	this(c, p, seq, frNo, total, new byte[0]);
    }

    public void addBody(byte[] chunk, int ofs, int len) {
	body.push(chunk, ofs, len);
    }

    public void addBody(byte[] chunk) {
	addBody(chunk, 0, chunk.length);
    }

    @Override
    public int getChannel() {
	return channel;
    }

    @Override
    public int getSequence() {
	return sequence;
    }

    @Override
    public void setSequence(int sequence) {
	this.sequence = sequence;
    }

    @Override
    public int getPriority() {
	return priority;
    }

    @Override
    public int getFrameNo() {
	return frameNo;
    }

    @Override
    public int getTotalFrames() {
	return totalFrames;
    }

    @Override
    public byte[] getBody() {
	return body.toByteArray();
    }

    public int getBodyLength() {
	return body.size();
    }

    /**
     * Hashes only frame number, priority and sequence, the same fields equals compares, so
     * channel, total and body never change the result.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + frameNo;
	result = prime * result + priority;
	result = prime * result + sequence;
	return result;
    }

    /**
     * Two frames are equal when frame number, priority and sequence match, even if their channel,
     * total or body differ.
     */
    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	ProtocolFrameImpl other = (ProtocolFrameImpl) obj;
	if (frameNo != other.frameNo)
	    return false;
	if (priority != other.priority)
	    return false;
	if (sequence != other.sequence)
	    return false;
	return true;
    }

}
