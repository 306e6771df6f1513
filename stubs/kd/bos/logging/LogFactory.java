/*
 * Stand-in for the platform's kd.bos.logging.LogFactory: a Log over the class's java.util.logging
 * logger.
 */
package kd.bos.logging;

import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
