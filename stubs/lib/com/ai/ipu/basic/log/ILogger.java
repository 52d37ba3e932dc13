package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logging library, which no package registry serves: only the members
 * this project calls. {@link IpuLoggerFactory} hands every call on to SLF4J.
 */
public interface ILogger {
    void debug(String message);

    void info(String message);

    void error(String message, Throwable throwable);
}
