package ru.evdebex.jump.buffer;

/**
 * Checked exception for pops or skips that ask for more bytes than the buffer holds.
 */
public class BufferUnderflowException extends Exception {
    public BufferUnderflowException(String message) {
        super(message);
    }

    public BufferUnderflowException() {
       super();
    }
}
