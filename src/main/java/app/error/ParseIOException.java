/*
 * IOException subtype for parse failures, built from a message only, so getCause returns null.
 */
package app.error;

public class ParseIOException extends WrappedIOException
{
    public ParseIOException(final String s) {
        super(s);
    }
}
