/*
 * Gathers a notification's parts in two ways: private fields set through setters, and public
 * fields plus a template Notification whose icon, vibrate, deleteIntent and flags callers write
 * directly. build copies all of them into a platform Notification.Builder on channelId and adds
 * each NotificationAction built with the same context. It then merges the template's flags into
 * the result.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/** Collects what a notification shows; build() makes the real Notification from it. */
public class NotificationBuilder {

    private final Context context;
    private CharSequence ticker;
    private CharSequence contentTitle;
    private CharSequence contentText;
    private Uri sound;

    /** Holds the icon, vibration, delete intent and flags of the notification to build. */
    public final Notification notification = new Notification();
    public int priority;
    public PendingIntent contentIntent;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public String groupKey;
    public String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Sets or clears the mask's bits in notification.flags. */
    public void setFlag(int mask, boolean on) {
        // Example: flags 0b0101 with mask 0b0100 and on false give 0b0001; with mask 0b0010 and on
        // true they give 0b0111.
        notification.flags = on ? notification.flags | mask : notification.flags & ~mask;
    }

    public void setTicker(CharSequence ticker) {
        this.ticker = ticker;
    }

    public void setContentTitle(CharSequence contentTitle) {
        this.contentTitle = contentTitle;
    }

    public void setContentText(CharSequence contentText) {
        this.contentText = contentText;
    }

    public void setSound(Uri sound) {
        this.sound = sound;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setTicker(ticker)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setSound(sound)
                .setVibrate(notification.vibrate)
                .setPriority(priority)
                .setGroup(groupKey);
        for (NotificationAction action : actions) {
            builder.addAction(action.build(context));
        }
        Notification built = builder.build();
        // The flags are merged after build() instead of being set on the builder, so bits set
        // through setFlag survive. OR never clears any bits the builder itself set.
        built.flags |= notification.flags;
        return built;
    }
}
