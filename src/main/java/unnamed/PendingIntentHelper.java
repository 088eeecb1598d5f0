/*
 * Passes its arguments straight to PendingIntent.getActivities, which starts the intents as one
 * back stack, with the last intent on top, when the pending intent is sent.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class PendingIntentHelper {

    public static final class Impl {

        public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags,
                                                  Bundle options) {
            return PendingIntent.getActivities(context, requestCode, intents, flags, options);
        }
    }
}
