package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's logger factory, which no package registry serves: the loggers it
 * creates hand on to SLF4J.
 */
public final class IpuLoggerFactory {

    private IpuLoggerFactory() {
    }

    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.error(message, throwable);
            }
        };
    }
}
