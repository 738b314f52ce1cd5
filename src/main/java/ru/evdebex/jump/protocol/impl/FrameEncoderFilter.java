package ru.evdebex.jump.protocol.impl;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

import ru.evdebex.jump.JumpException;

/**
 * Part of protocol stack. Places full <code>ProtocolFrame</code> objects
 * to size-header frame and tracking frames received on the other side to
 * reconstruct it after receiving.
 * 
 *         <ul>
 *         <li>Header size (2 bytes, <code>short</code>)</li>
 *         <li>Optional<code>channel</code> data id (1 byte <code>char</code>), when channels
 *         balanced queue used</li>
 *         <li>Optional<code>PriorityQueue</code> frame priority (1 byte <code>char</code>), when
 *         PriorityQueue queues used</li>
 *         <li>Sequence number (4 bytes, <code>int</code>)</li>
 *         <li>Frame number (2 bytes, <code>short</code>)</li>
 *         <li>Total Frames Count (2 bytes, <code>short</code>)</li>
 *         <li>frame payload</li>
 *         </ul>
 * 
 * If you send more redundant data, you may shrink your header by removing
 * either priority and channel headers.
 * 
 */
public class FrameEncoderFilter extends IoFilterAdapter {

    private static final String BUFFER = "BUFFER";

    private boolean includeLength;

    public FrameEncoderFilter(boolean includeLength) {
        this.includeLength = includeLength;
    }

    public FrameEncoderFilter() {
        this(true);
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
            throws Exception {
        if (!(writeRequest.getMessage() instanceof IoBuffer)) {
            throw new JumpException("Message is not a ProtocolFrameImpl instance");
        }
        IoBuffer buf = (IoBuffer) writeRequest.getMessage();
        IoBuffer frame = IoBuffer.allocate(buf.limit() + 2);
        frame.putShort((short) (buf.limit() + (includeLength ? 2 : 0)));
        frame.put(buf);
        frame.flip();
        super.filterWrite(nextFilter, session, new EncodedFrameWriteRequest(frame, writeRequest));
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message)
            throws Exception {
        if (!(message instanceof IoBuffer)) {
            throw new JumpException("Message is not an IoBuffer instance");
        }
        IoBuffer buffer = (IoBuffer) session.getAttribute(BUFFER);
        // assume clean initial buffer with first mark ignore
        buffer.put((IoBuffer) message);
        buffer.flip();
        while (buffer.limit() - buffer.position() >= 2) {
            buffer.mark();
            int len = buffer.getUnsignedShort();
            if (buffer.limit() - buffer.position() < len - (includeLength ? 2 : 0)) {
                buffer.reset();
                break;
            }
            IoBuffer subBuffer = IoBuffer.allocate(len - (includeLength ? 2 : 0));
            subBuffer.put(buffer.array(), buffer.position(), len - (includeLength ? 2 : 0));
            subBuffer.compact();
            nextFilter.messageReceived(session, subBuffer);
            buffer.skip(len - (includeLength ? 2 : 0));
        }
        buffer.compact();
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest request)
            throws Exception {
        nextFilter.messageSent(session, ((EncodedFrameWriteRequest) request).getParentRequest());
    }

    @Override
    public void sessionCreated(NextFilter nextFilter, IoSession session)
            throws Exception {
        session.setAttribute(BUFFER, IoBuffer.allocate(65520).setAutoExpand(true));
        super.sessionCreated(nextFilter, session);
    }

    static class EncodedFrameWriteRequest extends WriteRequestWrapper {

        private IoBuffer buf;

        public EncodedFrameWriteRequest(IoBuffer buf, WriteRequest parentRequest) {
            super(parentRequest);
            this.buf = buf;
        }
        
        @Override
        public IoBuffer getMessage() {
            return buf;
        }
    }
}
