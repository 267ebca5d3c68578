/*
 * An ApplicationException whose message is the source, a colon, then the text.
 */
package android.common.exception;

public class NotSupportedException extends ApplicationException {
    public NotSupportedException(String source, String message) {
        super(source, message);
    }
}
