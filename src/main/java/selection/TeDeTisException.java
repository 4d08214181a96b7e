/*
 * Checked exception thrown when the server's reply does not start with "OK", carrying its message.
 */
package selection;

public class TeDeTisException extends Exception {

    public TeDeTisException() {
    }

    public TeDeTisException(String message, Throwable cause) {
        super(message, cause);
    }

    public TeDeTisException(String message) {
        super(message);
    }

    public TeDeTisException(Throwable cause) {
        super(cause);
    }
}
