/*
 * Defines the logging calls for each level, a Severity enum that turns a level into the matching
 * call, and a holder for a shared default instance.
 */
package com.obletix.client.log;

import com.obletix.client.log.impl.MockLogService;

import java.util.logging.Level;

public interface LogService {

    /**
     * Do not use this method directly !! use Logger.debug() instead.
     */
    void debug(Class<?> clazz, String message, Object... args);

    /**
     * Do not use this method directly !! use Logger.debug() instead.
     */
    void debug(Class<?> clazz, String message, Throwable t, Object... args);

    /**
     * Do not use this method directly !! use Logger.fine() instead.
     */
    void fine(Class<?> clazz, String message, Object... args);

    void error(String error, Object... args);

    /**
     * Do not use this method directly !! use Logger.error() instead.
     */
    void error(String error, Throwable t, Object... args);

    /**
     * Do not use this method directly !!! use Logger.info() instead
     */
    void info(String message, Object... args);

    void warning(String message, Object... args);

    void log(Severity severity, String message, Object... args);

    /**
     * Each constant pairs a java.util.logging level with the LogService method for it; Error maps
     * to SEVERE, Debug to FINE and Fine to FINER.
     */
    enum Severity {
        Error(Level.SEVERE) {
            @Override
            public void log(LogService logService, String message, Class<?> throwingClass) {
                // Only Debug and Fine pass throwingClass on; here, and for Info and Warning, it is
                // dropped, so Warning.log(s, "m", X.class) just calls s.warning("m") with an empty
                // argument array.
                logService.error(message);
            }
        },
        Info(Level.INFO) {
            @Override
            public void log(LogService logService, String message, Class<?> throwingClass) {
                logService.info(message);
            }
        },
        Warning(Level.WARNING) {
            @Override
            public void log(LogService logService, String message, Class<?> throwingClass) {
                logService.warning(message);
            }
        },
        Debug(Level.FINE) {
            @Override
            public void log(LogService logService, String message, Class<?> throwingClass) {
                logService.debug(throwingClass, message);
            }
        },
        Fine(Level.FINER) {
            @Override
            public void log(LogService logService, String message, Class<?> throwingClass) {
                logService.fine(throwingClass, message);
            }
        };
        public final Level level;

        Severity(Level level) {
            this.level = level;
        }

        /**
         * Abstract, so every constant must supply its own dispatch.
         */
        public abstract void log(LogService logService, String message, Class<?> throwingClass);
    }

    class LogServiceHolder {
        /**
         * Public and not final, so it can be replaced at runtime; until then it holds the
         * MockLogService created when the holder class loads.
         */
        public static LogService LOG_SERVICE;

        static {
            LOG_SERVICE = new MockLogService(LogServiceHolder.class);
        }
    }
}
