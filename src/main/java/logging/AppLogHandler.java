/*
 * Writes each message at info level to the Android log, under the tag "AppLogger".
 */
package logging;

import android.util.Log;

/**
 * The sink of AppLogger: writes each line to the Android log.
 */
public class AppLogHandler {
    public void log(String message) {
        Log.i("AppLogger", message);
    }
}
