/*
 * Builds each object once in the constructor and wraps it in a lambda Provider that returns that
 * same object on every get(). The text-to-speech setting is itself a lambda that re-reads shared
 * preferences on each get(), so a changed preference is seen without rebuilding the component.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvodor.app.core.alarms.AlarmsManager;

import javax.inject.Provider;

/** Hands out the app's one instance of each dependency. */
public class AppComponent {

    public final Provider<NotificationManager> notificationManagerProvider;
    public final Provider<SettingValue<OnOffSetting>> ttsSettingProvider;
    public final Provider<Analytics> analyticsProvider;
    public final Provider<GlucoseSettings> glucoseSettingsProvider;
    public final Provider<AlarmsManager> alarmsManagerProvider;

    public AppComponent(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset key gives OFF. A stored string that is not an OnOffSetting name makes valueOf
        // throw IllegalArgumentException.
        SettingValue<OnOffSetting> ttsSetting =
                () -> OnOffSetting.valueOf(preferences.getString("text_to_speech", OnOffSetting.OFF.name()));
        Analytics analytics = new Analytics();
        GlucoseSettings glucoseSettings = new GlucoseSettings(preferences);
        AlarmsManager alarmsManager = new AlarmsManager();
        notificationManagerProvider = () -> notificationManager;
        ttsSettingProvider = () -> ttsSetting;
        analyticsProvider = () -> analytics;
        glucoseSettingsProvider = () -> glucoseSettings;
        alarmsManagerProvider = () -> alarmsManager;
    }
}
