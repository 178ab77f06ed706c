/*
 * Unchecked exception for rejected input, which callers can also catch as
 * IllegalArgumentException.
 */
package app.error;

public class InvalidInputException extends IllegalArgumentException
{
    public InvalidInputException(final String s) {
        super(s);
    }
}
