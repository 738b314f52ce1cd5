/*
 * Replaces each session's MINA write request queue, when the session opens, with one that hands
 * out requests in priority order rather than arrival order. offer walks a request's wrapper chain
 * to the first PriorityWriteRequest, such as FramingFilter's frame request, and queues it under
 * that key; poll returns the request that was offered. Ordering is lowest priority value first,
 * then lowest sequence, then lowest frame number. Frames of a message with a lower priority value
 * therefore go out ahead of frames already queued for other messages.
 */
package ru.evdebex.jump.protocol.impl;

import java.util.Comparator;
import java.util.TreeSet;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.AbstractIoSession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.core.write.WriteRequestQueue;
import org.apache.mina.core.write.WriteRequestWrapper;

public class PriorityOrderFilter extends IoFilterAdapter {

    @Override
    public void sessionOpened(NextFilter nextFilter, IoSession session)
            throws Exception {
        ((AbstractIoSession) session).setWriteRequestQueue(new PriorityRequestQueue());
        super.sessionOpened(nextFilter, session);
    }

    static class PriorityRequestQueue implements WriteRequestQueue {

        TreeSet<OrderWriteRequestWrapper> frameQueue
                = new TreeSet<OrderWriteRequestWrapper>(new FrameComparator());

        public synchronized void clear(IoSession session) {
            frameQueue.clear();
        }

        public void dispose(IoSession session) {
            clear(session);
        }

        public synchronized boolean isEmpty(IoSession session) {
            return frameQueue.isEmpty();
        }

        public synchronized void offer(IoSession session, WriteRequest writeRequest) {
            WriteRequest req = writeRequest;
            // A request with no PriorityWriteRequest anywhere in its parent chain is rejected with
            // IllegalArgumentException.
            while (!(req instanceof PriorityWriteRequest)) {
                if (req instanceof WriteRequestWrapper) {
                    req = ((WriteRequestWrapper) req).getParentRequest();
                } else {
                    throw new IllegalArgumentException("Supplied write request has no FrameWriteRequest inside");
                }

            }
            // A request whose three keys all match one already queued compares equal and is not
            // added.
            frameQueue.add(new OrderWriteRequestWrapper((PriorityWriteRequest) req, writeRequest));
        }

        public synchronized WriteRequest poll(IoSession session) {
            OrderWriteRequestWrapper res = frameQueue.pollFirst();
            // Returns the request as offered, not the inner priority request, so MINA completes
            // the object it queued.
            return res == null ? null : res.getParentRequest();
        }

        public synchronized int size() {
            return frameQueue.size();
        }

        private class FrameComparator implements Comparator<OrderWriteRequestWrapper> {

            public FrameComparator() {
            }

            @Override
            public int compare(OrderWriteRequestWrapper o1, OrderWriteRequestWrapper o2) {
                if (o1.getPriorityRequest().getPriority() < o2.getPriorityRequest().getPriority()) {
                    return -1;
                }
                if (o1.getPriorityRequest().getPriority() > o2.getPriorityRequest().getPriority()) {
                    return 1;
                }
                if (o1.getPriorityRequest().getSequence() < o2.getPriorityRequest().getSequence()) {
                    return -1;
                }
                if (o1.getPriorityRequest().getSequence() > o2.getPriorityRequest().getSequence()) {
                    return 1;
                }
                if (o1.getPriorityRequest().getSubSequence() < o2.getPriorityRequest().getSubSequence()) {
                    return -1;
                }
                if (o1.getPriorityRequest().getSubSequence() > o2.getPriorityRequest().getSubSequence()) {
                    return 1;
                }
                return 0;
            }
        }

        /**
         * Pairs the offered request, kept as parent, with the priority keys found inside it.
         */
        private class OrderWriteRequestWrapper extends WriteRequestWrapper {

            private PriorityWriteRequest priorityRequest;

            public OrderWriteRequestWrapper(PriorityWriteRequest priorityRequest, WriteRequest originalRequest) {
                super(originalRequest);
                this.priorityRequest = priorityRequest;
            }

            public PriorityWriteRequest getPriorityRequest() {
                return priorityRequest;
            }
        }
    }
}
