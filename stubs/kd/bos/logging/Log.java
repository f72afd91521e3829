/*
 * Stand-in for the platform's logger, on java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.logp(Level.INFO, logger.getName(), null, message);
    }

    public void error(String message, Throwable ex) {
        logger.logp(Level.SEVERE, logger.getName(), null, message, ex);
    }
}
