/*
 * Builds the shared AppComponent when the process starts, then registers five high-importance
 * notification channels, four for the alarm kinds and one for errors, each named from a string
 * resource. Notifications are later posted on these channel ids. ChannelSupport.hasFixedLowChannel
 * checks whether the fixed-low channel still exists. alarmDetailsEnabled is a static flag shared
 * across the process.
 */
package com.torvodor.app.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.freestylelibre.app.za.R;

import unnamed.AppComponent;

public class App extends Application {

    public static AppComponent component;
    /** Whether alarm notifications show the glucose reading and acknowledge on tap. */
    public static boolean alarmDetailsEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // The component is assigned first, so code reading App.component after onCreate finds it
        // set; before onCreate it is null.
        component = new AppComponent(this);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        createChannel(notificationManager, "highGlucoseAlarmChannelId", R.string.alarm_high_glucose);
        createChannel(notificationManager, "lowGlucoseAlarmChannelId", R.string.alarm_low_glucose);
        createChannel(notificationManager, "fixedLowGlucoseAlarmChannelId", R.string.alarm_serious_low_glucose);
        createChannel(notificationManager, "signalLossAlarmChannelId", R.string.alarm_signal_loss);
        createChannel(notificationManager, "errorsChannelId", R.string.alarms_unavailable_title);
    }

    private void createChannel(NotificationManager notificationManager, String id, int nameResId) {
        notificationManager.createNotificationChannel(
                new NotificationChannel(id, getString(nameResId), NotificationManager.IMPORTANCE_HIGH));
    }
}
