/*
 * Unchecked counterpart of WrappedIOException: the cause is held in a public field and getCause
 * returns it.
 */
package app.error;

public class WrappedRuntimeException extends RuntimeException
{
    public final Throwable cause;
    
    public WrappedRuntimeException(final String s) {
        this(s, null);
    }
    
    /**
     * Reads the field set in the constructor, which is null when only a message was given.
     */
    @Override
    public Throwable getCause() {
        return this.cause;
    }
    
    public WrappedRuntimeException(final String s, final Throwable cause) {
        super(s);
        this.cause = cause;
    }
}
