/*
 * Returns false once the fixed-low channel registered in App.onCreate has been deleted.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

public final class ChannelSupport {

    public static boolean hasFixedLowChannel(Context context) {
        return context.getSystemService(NotificationManager.class)
                .getNotificationChannel("fixedLowGlucoseAlarmChannelId") != null;
    }
}
