/*
 * Static facade that forwards each message to one settable AppLogHandler.
 */
package logging;

/**
 * Logging facade with a pluggable sink; lines are dropped until a handler is set.
 */
public class AppLogger {
    private static AppLogHandler handler;

    public static void setHandler(AppLogHandler appLogHandler) {
        handler = appLogHandler;
    }

    public static void log(String message) {
        // The handler is read into a local once, so a setHandler(null) on another thread cannot
        // clear it between the check and the call.
        AppLogHandler h = handler;
        if (h != null) {
            h.log(message);
        }
    }
}
