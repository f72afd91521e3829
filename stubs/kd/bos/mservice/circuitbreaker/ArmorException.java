/*
 * Stand-in for the platform's breaker refusal.
 */
package kd.bos.mservice.circuitbreaker;

public class ArmorException extends RuntimeException {

    ArmorException(String message) {
        super(message);
    }
}
