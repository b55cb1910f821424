/*
 * Log implementation that passes each call to the slf4j logger looked up by name at construction.
 */
package kd.bos.logging.slf4j;

import kd.bos.logging.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each call to the slf4j logger of the same name.
 */
public class Slf4JLoggerImpl implements Log {
    private final Logger logger;

    public Slf4JLoggerImpl(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(Throwable t) {
        // The throwable's message becomes the line's text, and the throwable itself is passed
        // along so its stack trace is written.
        logger.error(t.getMessage(), t);
    }
}
