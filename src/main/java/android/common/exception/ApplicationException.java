package android.common.exception;

/**
 * The app's unchecked exception. When two texts are given, the first names the source.
 */
public class ApplicationException extends RuntimeException {
    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String source, String message) {
        super(source + ": " + message);
    }

    public ApplicationException(String source, String message, Throwable cause) {
        super(source + ": " + message, cause);
    }
}
