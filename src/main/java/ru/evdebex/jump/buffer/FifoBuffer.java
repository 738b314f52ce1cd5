/*
 * Growable circular byte queue that appends at tail and removes at head, with indices wrapping
 * modulo the array length. get and set count from head, so index 0 is the oldest unread byte. Bulk
 * operations first call flip to make the content contiguous from index 0, then copy with plain
 * array copies. Every public method is synchronized on the instance, and the private helpers run
 * only inside those methods.
 */
package ru.evdebex.jump.buffer;

import java.util.Arrays;

public class FifoBuffer {
    /**
     * Starts empty so the first ensureCapacity always allocates.
     */
    private byte[] buf = new byte[0];
    /**
     * head indexes the oldest byte and tail the next write slot; head == tail means empty. delta
     * is the growth step.
     */
    private int head, tail, delta;

    public FifoBuffer(int initialSize, int delta) {
        this.delta = delta;
        // Example: the default constructor allocates (0+256)/256+1 = 2 steps, a 512-byte array.
        ensureCapacity(initialSize);
    }

    public FifoBuffer(int initialSize) {
        this(initialSize, 256);
    }

    public FifoBuffer() {
        this(256, 256);
    }

    public FifoBuffer(byte[] data) {
        this(data, 0, data.length);
    }

    public FifoBuffer(byte[] data, int pos, int len) {
        this(len, 256);
        push(data, pos, len);
    }

    public FifoBuffer(FifoBuffer buffer, int pos, int len) {
        this(buffer.toByteArray(), pos, len);
    }

    public synchronized void reset() {
        head = tail = 0;
    }

    public synchronized int size() {
        // Once tail has wrapped behind head, the count is the length minus the gap; for length 8,
        // head 6 and tail 2 it gives 4.
        return (tail >= head)?(tail - head):(buf.length - (head - tail));
    }

    public synchronized byte get(int n) {
        if (n >= size())
            throw new ArrayIndexOutOfBoundsException(n);
        return buf[(n+head)%buf.length];
    }

    public synchronized void set(int n, byte v) {
        if (n >= size())
            throw new ArrayIndexOutOfBoundsException(n);
        buf[(n+head)%buf.length] = v;
    }

    // moves the content to the start of the array
    private void flip() {
        if (head == 0) return;
        if (tail >= head) {
            System.arraycopy(buf, head, buf, 0, tail - head);
            tail -= head;
            head = 0;
        } else {
            // Wrapped content needs a second array, because the two segments must swap places.
            byte[] tmp = new byte[buf.length];
            System.arraycopy(buf, head, tmp, 0, buf.length - head);
            System.arraycopy(buf, 0, tmp, buf.length - head, tail);
            tail = buf.length - (head - tail);
            head = 0;
            buf = tmp;
        }
    }

    // ensure that buffer is able to keep n bytes
    public synchronized void reserve(int bytes) {
        ensureCapacity(bytes);
    }

    private void ensureCapacity(int bytes) {
        int currentSize = size();
        // Growth is skipped only when at least two slots stay free, so a push never lets tail
        // reach head and a full buffer never looks empty.
        if (currentSize + bytes < buf.length - 1) {
            return;
        }
        // Rounds up to the next multiple of delta strictly above the need; for example, size 500
        // plus 20 with delta 256 gives 768.
        int newSize = ((currentSize + bytes) / delta + 1)*delta;
        // flip first, so the live bytes sit at 0..tail and one copy of tail bytes moves all of
        // them.
        flip();
        byte[] newBuf = new byte[newSize];
        System.arraycopy(buf, 0, newBuf, 0, tail);
        buf = newBuf;
    }

    public synchronized byte[] toByteArray() {
        byte[] res = new byte[size()];
        // flip only relocates bytes and leaves size() unchanged, so res keeps the right length.
        flip();
        System.arraycopy(buf, 0, res, 0, size());
        return res;
    }

    public synchronized void push(byte b) {
        ensureCapacity(1);
        buf[tail] = b;
        tail = (tail + 1)%buf.length;
    }

    public synchronized byte pop() throws BufferUnderflowException {
        if (head == tail) {
            throw new BufferUnderflowException("Buffer is empty");
        }
        byte b = buf[head];
        head = (head + 1)%buf.length;
        return b;
    }

    public synchronized int popByte() throws BufferUnderflowException {
        return pop() & 0xFF;
    }

    public synchronized void push(byte[] array, int pos, int len) {
        ensureCapacity(len);
        flip();
        // No wrap check is needed, because capacity is ensured and flip placed the content at 0,
        // so tail+len fits.
        System.arraycopy(array, pos, buf, tail, len);
        tail += len;
    }

    public synchronized void push(byte[] array) {
        push(array, 0, array.length);
    }

    public synchronized void pop(byte[] array, int pos, int len) throws BufferUnderflowException {
        flip();
        if (size() < len) {
            throw new BufferUnderflowException("Cannot pop " + len + " bytes");
        }
        System.arraycopy(buf, 0, array, pos, len);
        // After flip head is 0, so setting head to len drops exactly the bytes just copied.
        head = len;
    }

    public synchronized void pop(byte[] array) throws BufferUnderflowException {
        pop(array, 0, array.length);
    }
    /**
     * Add b to buffer n times
     */
    public synchronized void fill(byte b, int n) {
        ensureCapacity(n);
        flip();
        Arrays.fill(buf, tail, tail + n, b);
        tail += n;
    }

    public synchronized void skip(int len) throws BufferUnderflowException {
        if ( len > size() ) {
            throw new BufferUnderflowException("Skip: " + len + ", size: " + size());
        }
        // The new head wraps modulo the length, like the single-byte pop.
        head = (head + len)%buf.length;
    }

}
