package ru.evdebex.jump;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class JumpException extends Exception {
    /**
     * A fixed serialization ID keeps serialized instances readable after recompilation. Change it
     * only if old serialized forms should be rejected.
     */
    private static final long serialVersionUID = 657574278704892936L;

    /**
     * Creates {@code JumpException} instance
     */
    public JumpException() {
        super();
    }

    /**
     * Creates {@code JumpException} instance with specified detail message
     * 
     * @param message the detail message
     */
    public JumpException(String message) {
        super(message);
    }

    /**
     * Creates {@code JumpException} instance with specified cause
     * 
     * @param cause a cause of this exception
     */
    public JumpException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates {@code JumpException} instance with specified cause and detail message
     * 
     * @param message the detail message
     * @param cause a cause of this exception
     */
    public JumpException(String message, Throwable cause) {
        super(message, cause);
    }
}
