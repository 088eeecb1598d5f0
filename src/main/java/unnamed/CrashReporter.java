// Stand-in for a crash-reporting service: it writes the throwable to the error log.
package unnamed;

import android.util.Log;

public final class CrashReporter {

    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable throwable) {
        Log.e("CrashReporter", "Reported", throwable);
    }
}
