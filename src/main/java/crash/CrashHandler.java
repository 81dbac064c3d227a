/*
 * Logs an uncaught exception with its thread name, then hands it to the default handler that
 * existed when the single instance was built. getInstance creates that instance lazily under the
 * class lock. Installing it as the default handler is up to the caller.
 */
package crash;

import android.util.Log;

/**
 * Global crash handler: logs an uncaught exception, then hands it on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;
    /**
     * Read once, when the instance is constructed, and so before the instance can itself be
     * installed.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), ex);
        // With no earlier handler, the exception is only logged; the self check keeps the handler
        // from calling itself.
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, ex);
        }
    }
}
