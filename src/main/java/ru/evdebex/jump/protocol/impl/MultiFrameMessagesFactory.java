/*
 * Converts frames to and from a header-plus-body byte layout: optional one-byte channel, optional
 * one-byte priority, four-byte sequence, two-byte frame number, two-byte total frame count, then
 * the body. Both ends must use the same flags, since nothing in the bytes marks which optional
 * fields are present.
 */
package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.buffer.IoBuffer;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;
import ru.evdebex.jump.protocol.spi.ProtocolUnitFactory;

/**
 * Factory to assemble and disassemble ProtocolFrames. If <code>channel</code>
 * or <code>priority</code> flags set, extra headers fields added to frames.
 * 
 */
public class MultiFrameMessagesFactory implements ProtocolUnitFactory {

    private boolean usePriority;

    private boolean useChannels;

    public MultiFrameMessagesFactory(boolean usePriority, boolean useChannels) {
        this.usePriority = usePriority;
        this.useChannels = useChannels;
    }

    @Override
    public ProtocolUnit readUnit(IoBuffer buffer) throws JumpException {
        int channel = 0, priority = 0;
        if (useChannels) {
            // Read unsigned, so values span 0 to 255; writeUnit keeps only the low eight bits, so
            // channel 256 arrives as 0.
            channel = buffer.getUnsigned();
        }
        if (usePriority) {
            priority = buffer.getUnsigned();
        }
        int seq = buffer.getInt();
        int frameNo = buffer.getUnsignedShort();
        int totalFrames = buffer.getUnsignedShort();
        // Everything after the header is treated as body, so the buffer must hold exactly one
        // frame.
        byte[] body = new byte[buffer.remaining()];
        buffer.get(body);
        return new ProtocolFrameImpl(channel, priority, seq, frameNo, totalFrames, body);
    }

    @Override
    public IoBuffer writeUnit(ProtocolUnit unit) throws JumpException {
        if (!(unit instanceof ProtocolFrameImpl)) {
            throw new JumpException("Encoding unit is not a ProtocolFrameImpl object");
        }
        ProtocolFrameImpl frame = (ProtocolFrameImpl) unit;
        IoBuffer buffer = IoBuffer.allocate(frame.getBodyLength());
        // Auto-expand lets the buffer grow past the body-sized allocation to fit the header bytes.
        buffer.setAutoExpand(true);
        if (useChannels) {
            buffer.put((byte) frame.getChannel());
        }
        if (usePriority) {
            buffer.put((byte) frame.getPriority());
        }
        buffer.putInt(frame.getSequence());
        buffer.putShort((short) frame.getFrameNo());
        buffer.putShort((short) frame.getTotalFrames());
        buffer.put(frame.getBody());
        // Flipped so the returned buffer is positioned for reading from the first header byte.
        buffer.flip();
        return buffer;
    }
}
