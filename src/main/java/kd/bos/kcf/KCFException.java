/*
 * A failure of the servlet itself, such as a v1 route class not found.
 */
package kd.bos.kcf;

public class KCFException extends RuntimeException {

    private KCFException(String message, Throwable cause) {
        super(message, cause);
    }

    public static KCFException InternalEx(String message, Throwable cause) {
        return new KCFException(message, cause);
    }
}
