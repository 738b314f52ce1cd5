/*
 * Splits each outgoing ProtocolUnit body into numbered frames of at most maximumFrameSize bytes,
 * and rebuilds incoming frames into one ProtocolMessageImpl per sequence number. On write, a
 * sequence number is taken from the per-session Context, the frame count is recorded there, and
 * one FrameWriteRequest per frame is passed downstream. messageSent counts those frames back and
 * reports the parent request upstream only after the last one. On read, each frame is added to a
 * FrameSet keyed by sequence, and the message is emitted once every frame number has arrived.
 * sessionCreated stores the Context as a session attribute, so it must run before any read or
 * write on the session.
 */
package ru.evdebex.jump.protocol.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestWrapper;

import ru.evdebex.jump.JumpException;
import ru.evdebex.jump.protocol.spi.ProtocolFrame;
import ru.evdebex.jump.protocol.spi.ProtocolUnit;

/**
 * Transforms large messages to one or more sub-frames to completely utilize
 * priority-based channels. Also performs reassembling frames to original
 * objects.
 * 
 *         <ul>
 *         <li>sends large messages in few iterations to provide fairness in
 *         priority-based queues</li>
 *         <li>assembles received frames to single messages</li>
 *         <li>generates messages sequencing numbers</li>
 *         <li>splits large messages to <code>frames</code></li>
 *         </ul>
 * 
 */
public class FramingFilter extends IoFilterAdapter {

    /**
     * Upper bound on body bytes per frame, checked against ProtocolUnit.MAX_FRAME_SIZE at
     * construction.
     */
    private int maximumFrameSize;

    public FramingFilter(int maximumFrameSize) {
        if (maximumFrameSize <= 0 || maximumFrameSize > ProtocolUnit.MAX_FRAME_SIZE) {
            throw new IllegalArgumentException("Maximum frame size not valid");
        }
        this.maximumFrameSize = maximumFrameSize;
    }

    @Override
    public void sessionCreated(NextFilter nextFilter, IoSession session)
            throws Exception {
        session.setAttribute(Context.CONTEXT, new Context());
        super.sessionCreated(nextFilter, session);
    }

    private Context getContext(IoSession session) {
        return (Context) session.getAttribute(Context.CONTEXT);
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
            throws Exception {
        if (!(writeRequest.getMessage() instanceof ProtocolUnit)) {
            throw new IllegalArgumentException("Incoming message is not a ProtocolFrame instance.");
        }
        ProtocolUnit msg = (ProtocolUnit) writeRequest.getMessage();
        // Sequence numbers start at 1 and are shared by all frames of this message, which lets the
        // receiver group them.
        int seq = getContext(session).getNextSequenceNumber();
        msg.setSequence(seq);
        byte[] msgBody = msg.getBody();
        int pos = 0, frameSize, frameNo = 0;
        // Ceiling division: a 2500-byte body with a maximum of 1000 gives 2, then 3 after the
        // remainder check, with frames sized 1000, 1000 and 500.
        int totalFrames = msgBody.length / maximumFrameSize;
        if (msgBody.length % maximumFrameSize > 0) {
            totalFrames++;
        }
        // we always must have 0 size frame if message is empty
        if (totalFrames == 0) {
            totalFrames = 1;
        }
        // The count is registered before any frame is passed on, so a frame reported sent early
        // still finds its entry. The cast requires MessageFilter, or another source of
        // MessageWriteRequest, ahead of this filter on the write path.
        getContext(session).messageWritten((MessageWriteRequest) writeRequest, totalFrames);
        // A do-while, so an empty body still yields one zero-length frame: pos stays 0 and the
        // loop stops after one pass.
        do {
            frameSize = Math.min(msgBody.length - pos, maximumFrameSize);
            ProtocolFrame frame = new ProtocolFrameImpl(msg.getChannel(), msg.getPriority(), seq, frameNo++, totalFrames, msgBody, pos, frameSize);
            pos += frameSize;
            nextFilter.filterWrite(session, new FrameWriteRequest(frame, (MessageWriteRequest) writeRequest));
        } while (pos < msgBody.length);
    }

    @Override
    public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
            throws Exception {
        Context ctx = getContext(session);
        // frameSent counts down the frames still outstanding; with three frames it returns 2, 1,
        // then 0, so only the last frame forwards the original message request.
        if (ctx.frameSent((MessageWriteRequest) ((FrameWriteRequest) writeRequest).getParentRequest()) == 0) {
            nextFilter.messageSent(session, ((FrameWriteRequest) writeRequest).getParentRequest());
        }
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message)
            throws Exception {
        if (!(message instanceof ProtocolFrame)) {
            throw new IllegalAccessException("message is not a ProtocolFrameImpl object");
        }
        ProtocolFrame frame = (ProtocolFrame) message;
        int seq = frame.getSequence();
        Context context = getContext(session);
        // The first frame seen for a sequence fixes the expected total; a later frame whose number
        // is at or above that total throws JumpException.
        context.addFrame(frame);
        Context.FrameSet fs = context.getFrameSet(seq);
        // Duplicate frame numbers collapse in the sorted set, so a repeated frame does not count
        // toward completion.
        if (fs.isComplete()) {
            Collection<ProtocolFrame> frames = fs.getFrames();
            // Removing the set drops the stored frames, so a later message arriving with this
            // sequence starts a new set.
            context.removeFrameSet(seq);
            // Frames come back ordered by frame number, so channel and priority are taken from
            // frame 0 and bodies are appended in order.
            ProtocolFrame firstFrame = frames.iterator().next();
            ProtocolMessageImpl resultMsg = new ProtocolMessageImpl(firstFrame.getChannel(), firstFrame.getPriority());
            for (ProtocolFrame f : frames) {
                resultMsg.addBody(f.getBody());
            }
            resultMsg.setSequence(firstFrame.getSequence());
            nextFilter.messageReceived(session, resultMsg);
        }
    }

    /**
     * Carries one frame downstream and exposes its priority, sequence and frame number as keys for
     * PriorityOrderFilter's queue; the parent is the message request used as the send-status key.
     */
    class FrameWriteRequest extends WriteRequestWrapper implements PriorityWriteRequest {

        private ProtocolFrame frame;

        public FrameWriteRequest(ProtocolFrame frame,
                MessageWriteRequest messageWriteRequest) {
            super(messageWriteRequest);
            this.frame = frame;
        }

        @Override
        public ProtocolFrame getMessage() {
            return frame;
        }

        @Override
        public int getPriority() {
            return frame.getPriority();
        }

        @Override
        public int getSequence() {
            return frame.getSequence();
        }

        @Override
        public int getSubSequence() {
            return frame.getFrameNo();
        }
    }

    public static class Context {

        public static String CONTEXT = "CONTEXT";

        /**
         * Atomic, so concurrent writes on one session get distinct sequence numbers.
         */
        private AtomicInteger seqCounter = new AtomicInteger();
        
        /**
         * Incomplete incoming messages keyed by sequence number; accessed only through the
         * synchronized methods.
         */
        private Map<Integer, FrameSet> frames = new HashMap<Integer, FrameSet>();
        
        /**
         * Outgoing message requests mapped to the number of their frames not yet reported sent.
         */
        private Map<MessageWriteRequest, Integer> sendStatus = new HashMap<MessageWriteRequest, Integer>();

        public int getNextSequenceNumber() {
            return seqCounter.addAndGet(1);
        }

        public synchronized FrameSet getFrameSet(int sequence) {
            return frames.get(sequence);
        }

        public synchronized void removeFrameSet(int sequence) {
            frames.remove(sequence);
        }

        public synchronized void addFrame(ProtocolFrame frame) throws JumpException {
            FrameSet fs = frames.get(frame.getSequence());
            if (fs == null) {
                fs = new FrameSet(frame.getTotalFrames());
                frames.put(frame.getSequence(), fs);
            }
            fs.addFrame(frame);
        }

        public synchronized void messageWritten(MessageWriteRequest request, int totalFrames) {
            sendStatus.put(request, totalFrames);
        }

        /**
         * Returns the frames still outstanding after this one; a request not in the map returns 0,
         * so its parent is reported as sent.
         */
        public synchronized int frameSent(MessageWriteRequest request) {
            Integer framesLeft = sendStatus.get(request);
            if (framesLeft != null) {
                if (framesLeft == 1) {
                    sendStatus.remove(request);
                } else {
                    sendStatus.put(request, framesLeft - 1);
                }
                return framesLeft - 1;
            }
            return 0;
        }

        /**
         * Collects the frames of one sequence number, sorted by frame number, until totalFrames
         * distinct numbers are present.
         */
        public static class FrameSet {

            private int totalFrames;
            
            private TreeSet<ProtocolFrame> frames = new TreeSet<ProtocolFrame>(new FrameComparator());

            public FrameSet(
                    int totalFrames) throws JumpException {
                if (totalFrames <= 0) {
                    throw new JumpException("Total frames must be > 0");
                }
                this.totalFrames = totalFrames;
            }

            public synchronized void addFrame(ProtocolFrame frame) throws JumpException {
                if (frame.getFrameNo() >= totalFrames) {
                    throw new JumpException("Frame number exceeded total frame count");
                }
                frames.add(frame);
            }
            
            public synchronized boolean isComplete() {
                return frames.size() == totalFrames;
            }
            
            public synchronized Collection<ProtocolFrame> getFrames() {
                // A copy taken under the lock, so iteration in messageReceived does not race later
                // additions to the set.
                return new ArrayList<ProtocolFrame>(frames);
            }

            private class FrameComparator implements Comparator<ProtocolFrame> {

                public FrameComparator() {
                }

                @Override
                public int compare(ProtocolFrame o1, ProtocolFrame o2) {
                    // Frames with equal numbers compare as equal, which is what makes the TreeSet
                    // drop duplicates.
                    return o1.getFrameNo() == o2.getFrameNo() ? 0 : (o1.getFrameNo() < o2.getFrameNo() ? -1 : 1);
                }
            }
        }
    }
}
