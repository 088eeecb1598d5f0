/*
 * Stores the parts of a notification action and, in build, turns them into a platform
 * Notification.Action, using the given Context to resolve the IconCompat.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/**
 * A notification action, turned into an android.app.Notification.Action when the notification is
 * built. RemoteInputData carries no input, so the remote-input arrays add nothing to the action.
 */
public class NotificationAction {

    private final IconCompat icon;
    private final CharSequence title;
    private final PendingIntent intent;
    private final Bundle extras;
    private final boolean allowGeneratedReplies;
    private final int semanticAction;
    private final boolean showsUserInterface;
    private final boolean contextual;
    private final boolean authenticationRequired;

    public NotificationAction(IconCompat icon, CharSequence title, PendingIntent intent, Bundle extras,
                              RemoteInputData[] remoteInputs, RemoteInputData[] dataOnlyRemoteInputs,
                              boolean allowGeneratedReplies, int semanticAction, boolean showsUserInterface,
                              boolean contextual, boolean authenticationRequired) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
        this.extras = extras;
        this.allowGeneratedReplies = allowGeneratedReplies;
        this.semanticAction = semanticAction;
        this.showsUserInterface = showsUserInterface;
        this.contextual = contextual;
        this.authenticationRequired = authenticationRequired;
    }

    public Notification.Action build(Context context) {
        // Copies extras into a new Bundle, so the key added next goes into the copy and the
        // caller's Bundle is left unchanged across repeated builds.
        Bundle actionExtras = new Bundle(extras);
        // showsUserInterface reaches the platform action only as this boolean extra; each of the
        // other flags goes through its own builder setter below.
        actionExtras.putBoolean("showsUserInterface", showsUserInterface);
        // toIcon is called on the stored icon, so a null icon throws a NullPointerException here.
        return new Notification.Action.Builder(icon.toIcon(context), title, intent)
                .addExtras(actionExtras)
                .setAllowGeneratedReplies(allowGeneratedReplies)
                .setSemanticAction(semanticAction)
                .setContextual(contextual)
                .setAuthenticationRequired(authenticationRequired)
                .build();
    }
}
