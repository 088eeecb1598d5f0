/*
 * Builds android.resource Uris for five bundled raw sounds, one per alarm kind plus the
 * alarms-unavailable sound, all through the single raw helper.
 */
package unnamed;

import android.net.Uri;

import com.freestylelibre.app.za.R;

/** The Uris of the alarm sounds bundled in res/raw. */
public final class AlarmSounds {

    public static Uri highSound(String packageName) {
        return raw(packageName, R.raw.alarm_high);
    }

    public static Uri lowSound(String packageName) {
        return raw(packageName, R.raw.alarm_low);
    }

    public static Uri seriousLowSound(String packageName) {
        return raw(packageName, R.raw.alarm_serious_low);
    }

    public static Uri signalLossSound(String packageName) {
        return raw(packageName, R.raw.alarm_signal_loss);
    }

    public static Uri alarmsUnavailableSound(String packageName) {
        return raw(packageName, R.raw.alarms_unavailable);
    }

    private static Uri raw(String packageName, int resId) {
        return Uri.parse("android.resource://" + packageName + "/" + resId);
    }
}
