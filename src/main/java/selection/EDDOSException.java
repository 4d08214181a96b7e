/*
 * Checked exception thrown when building a file's signature fails, wrapping the underlying cause.
 */
package selection;

public class EDDOSException extends Exception {

    public EDDOSException() {
    }

    public EDDOSException(String message, Throwable cause) {
        super(message, cause);
    }

    public EDDOSException(String message) {
        super(message);
    }

    public EDDOSException(Throwable cause) {
        super(cause);
    }
}
