// Stand-in for the maker's logging library (com.evs.utils.logger), which cannot be had:
// hands out the system and error loggers through slf4j.
package com.evs.utils.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Slf4jLoggerManager {
    private static final Logger SYSTEM = LoggerFactory.getLogger("system");
    private static final Logger ERROR = LoggerFactory.getLogger("error");

    private Slf4jLoggerManager() {
    }

    public static Logger getSystemLogger() {
        return SYSTEM;
    }

    public static Logger getErrorLogger() {
        return ERROR;
    }
}
