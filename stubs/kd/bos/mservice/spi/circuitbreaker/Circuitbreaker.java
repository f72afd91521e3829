/*
 * Stand-in for the platform's circuit breaker section.
 */
package kd.bos.mservice.spi.circuitbreaker;

import java.io.Closeable;

public interface Circuitbreaker extends Closeable {
}
