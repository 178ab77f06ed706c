/*
 * IOException that stores an optional cause in its own public field and reports it through
 * getCause.
 */
package app.error;

import java.io.IOException;

public class WrappedIOException extends IOException
{
    public final Throwable cause;
    
    public WrappedIOException(final String s) {
        this(s, null);
    }
    
    /**
     * Returns the field rather than the superclass cause, so the message-only constructor gives
     * null.
     */
    @Override
    public Throwable getCause() {
        return this.cause;
    }
    
    public WrappedIOException(final String s, final Throwable cause) {
        super(s);
        this.cause = cause;
    }
}
