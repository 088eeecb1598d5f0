package unnamed;

import android.util.Log;

/** The app's log. The arguments are formatted into the message only when there are any. */
public final class AppLog {

    private static final String TAG = "AppLog";

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void warn(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
