/*
 * Stand-in for the platform's breakers: breaker.limit.<name> open sections.
 */
package kd.bos.mservice.circuitbreaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class CircuitbreakerFactory {

    private static final Map<String, AtomicInteger> openSections = new ConcurrentHashMap<>();

    private String name;

    public static CircuitbreakerFactory get(String group, String type) {
        return new CircuitbreakerFactory();
    }

    public CircuitbreakerFactory withName(String name) {
        this.name = name;
        return this;
    }

    public Circuitbreaker begin() {
        AtomicInteger open = openSections.computeIfAbsent(name, key -> new AtomicInteger());
        int limit = Integer.getInteger("breaker.limit." + name, Integer.MAX_VALUE);
        if (open.incrementAndGet() > limit) {
            open.decrementAndGet();
            throw new ArmorException("Breaker " + name + " is full.");
        }
        return open::decrementAndGet;
    }
}
