/*
 * Turns queued alarm work into notification changes and alarm-state updates. enqueueAlarmWork
 * hands an intent to the job queue. onHandleWork reads the intent's action, its alarm type and any
 * glucose information, then posts an alarm, cancels one, or records a tap, dismiss or swipe-away
 * with the alarms manager's state tracker. postAlarm builds one notification per alarm type
 * through getNotificationBuilder and createNotificationBuilder, and takes its text from
 * getContentTitle and getContentText. Posting and cancelling both address a notification by its
 * type's tag in notificationTags plus the fixed id 12, so the two must keep using the same pair.
 */
package com.torvodor.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.core.graphics.drawable.IconCompat;

import com.abbottdiabetescare.flashglucose.sensorabstractionservice.TrendArrow;
import com.freestylelibre.app.za.R;
import com.torvodor.app.core.App;
import com.torvodor.app.core.alarms.AlarmsManager;
import com.torvodor.app.database.AlarmsStateEntity;
import com.torvodor.app.ui.AlarmTrampolineActivity;
import com.torvodor.app.ui.help.AlarmTutorialActivity;

import java.util.ArrayList;
import java.util.EnumMap;

import unnamed.AlarmSounds;
import unnamed.AlarmVibration;
import unnamed.Analytics;
import unnamed.AppComponent;
import unnamed.AppLog;
import unnamed.ChannelSupport;
import unnamed.CrashReporter;
import unnamed.EnumValueLookup;
import unnamed.GlucoseDisplayState;
import unnamed.GlucoseSettings;
import unnamed.GlucoseStateCalculator;
import unnamed.JobWorkService;
import unnamed.NotificationAction;
import unnamed.NotificationBuilder;
import unnamed.NotificationText;
import unnamed.NotificationType;
import unnamed.OnOffSetting;
import unnamed.ParentIntents;
import unnamed.PendingIntentHelper;
import unnamed.RemoteInputData;
import unnamed.SettingValue;
import unnamed.SpokenGlucose;
import unnamed.StringChecks;
import unnamed.TextJoin;
import unnamed.TextStyles;
import unnamed.UnexpectedBranchException;

/**
 * This service takes requests to post, clear and handle alarm notifications
 * and sounds the alarm if requested.
 */
public class GlucoseAlarmService extends JobWorkService {

    /**
     * Tag for each alarm type, used with notification id 12. The system identifies a notification
     * by tag plus id, so each type has one slot, and posting the same type again replaces the
     * earlier notification. A type missing from this map gets a null tag.
     */
    public static final EnumMap<NotificationType, String> notificationTags;

    /**
     * Fetched from the app component at the start of every onHandleWork call and null before then.
     * postAlarm and the cancel paths depend on that call having run first.
     */
    public NotificationManager notificationManager;

    /**
     * Receives a dismissal event for each tap, dismiss or clear of a known alarm type, and a
     * text-to-speech property each time detailed content text is built.
     */
    public Analytics analytics;
    /**
     * getContentText reads this setting: ON selects the spoken-style description, and any other
     * value or null selects the value, unit and arrow layout.
     */
    public SettingValue<OnOffSetting> ttsSetting;
    public GlucoseSettings glucoseSettings;
    /**
     * Its stateTracker records silencing, clearing, acknowledgement and last-handled times. The
     * static soundSettings and alarmsState on AlarmsManager are read and written directly, not
     * through this instance.
     */
    public AlarmsManager alarmsManager;

    static {
        notificationTags = new EnumMap<>(NotificationType.class);
        notificationTags.put(NotificationType.ALARMS_UNAVAILABLE, "AlarmsUnavailable");
        notificationTags.put(NotificationType.SIGNAL_LOSS, "SignalLoss");
        notificationTags.put(NotificationType.FIX_LOW_GLUCOSE, "FixLowGlucose");
        notificationTags.put(NotificationType.LOW_GLUCOSE, "LowGlucose");
        notificationTags.put(NotificationType.HIGH_GLUCOSE, "HighGlucose");
    }

    public static void enqueueAlarmWork(Context context, Intent intent) {
        AppLog.debug("adcfsllink-11670 enqueueWork and work is %s and extras are %s", intent, intent.getExtras());
        // All alarm work for this service is queued under the one job id 1005. The intent reaches
        // onHandleWork later, with its action and extras unchanged.
        JobWorkService.enqueueWork(context, GlucoseAlarmService.class, 1005, intent);
    }

    /**
     * Gives every alarm notification the same base: a grey alarm icon, the tap target, the shared
     * vibration pattern, and alerting on every post. postAlarm then adds the type-specific text,
     * sound, actions and channel.
     */
    public static NotificationBuilder createNotificationBuilder(Context context, String channelId, NotificationType notificationType) {
        NotificationBuilder builder = new NotificationBuilder(context,channelId);
        builder.notification.icon = R.drawable.ic_stat_notify_alarm_grey;
        builder.priority = 4;
        PendingIntent pendingIntent;
        // Only the alarms-unavailable notification opens the tutorial, together with a back stack.
        // Every other type opens the trampoline activity with a tapped action.
        if (notificationType == NotificationType.ALARMS_UNAVAILABLE) {
            Intent resultIntent = new Intent(context, AlarmTutorialActivity.class);
            ArrayList<Intent> intentlist = new ArrayList<>();

            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.putExtra("com.freestylelibre.app.za.extras.NOTIFICATION_TYPE", notificationType.value);
            ComponentName component = resultIntent.getComponent();
            // The intent is built with an explicit class, so getComponent is normally set already.
            // resolveActivity is only a fallback, and a null result skips the parent chain and
            // leaves the tutorial alone in the stack.
            if (component == null) {
                component = resultIntent.resolveActivity(context.getPackageManager());
            }
            // the parent activities go in front of the tutorial in the task stack
            if (component != null) {
                // i is taken while the list is empty, so it is 0, and each parent is inserted at
                // the front. Example: if the tutorial's parent is P1 and P1's parent is P2, the
                // list becomes [P1], then [P2, P1], and adding the tutorial gives [P2, P1,
                // tutorial], with the top ancestor at the root.
                int i = intentlist.size();
                try {
                    Intent parentIntent = ParentIntents.getParentActivityIntent(context, component);
                    while (parentIntent != null) {
                        intentlist.add(i, parentIntent);
                        parentIntent = ParentIntents.getParentActivityIntent(context, parentIntent.getComponent());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A declared parent that cannot be found ends the build with an
                    // IllegalArgumentException. When this runs from postAlarm, that exception is
                    // logged and reported by the catch in onHandleWork.
                    throw new IllegalArgumentException(e);
                }
            }
            intentlist.add(resultIntent);
            if (intentlist.isEmpty()) {
                throw new IllegalStateException(
                        "No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            Intent[] intents = intentlist.toArray(new Intent[0]);
            // The root intent is copied before the flags are added, and only the copy goes into
            // the array. Starting a new task and clearing any existing one makes a tap rebuild the
            // whole stack above the home screen instead of adding onto a stale task.
            intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // Request code 0 is used here. Only the alarms-unavailable type reaches this branch,
            // so no other type's activity PendingIntent is built with that code in this path.
            pendingIntent = PendingIntentHelper.Impl.getActivities(context, 0, intents, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, null);
        } else {
            Intent resultIntent = new Intent(context, AlarmTrampolineActivity.class);

            resultIntent.putExtra("com.freestylelibre.app.za.extras.NOTIFICATION_TYPE", notificationType.value);
            resultIntent.setAction("com.freestylelibre.app.za.action.ALARM_TAPPED");
            // The type's value is the request code, so each type keeps its own tap PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one instead of creating
            // another.
            pendingIntent = PendingIntent.getActivity(context,
                    notificationType.value, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        builder.contentIntent = pendingIntent;
        // Alarms sound and vibrate again each time they are reposted. The alarms-unavailable case
        // in postAlarm turns this back on so a repost stays quiet.
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, false);
        builder.notification.vibrate = AlarmVibration.PATTERN;
        return builder;
    }

    /**
     * Target of the dismiss button on glucose and signal-loss alarms. It shares its request code
     * with the tap and clear intents of the same type, but its action differs, and PendingIntent
     * matching compares the action, so the three stay distinct.
     */
    public static PendingIntent createDismissIntent(Context context, NotificationType alarmType) {
        Intent resultIntent = new Intent(context, AlarmTrampolineActivity.class);

        resultIntent.putExtra("com.freestylelibre.app.za.extras.NOTIFICATION_TYPE", alarmType.value);
        resultIntent.setAction("com.freestylelibre.app.za.action.ALARM_DISMISSED");
        return PendingIntent.getActivity(context, alarmType.value, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Used as each notification's delete intent, which fires when the user swipes the alarm away.
     * The IS_USER_CLEARED extra is read in onHandleWork and passed to markCleared, so this path
     * always records the clear as made by the user.
     */
    public static PendingIntent createClearedIntent(Context context, NotificationType alarmType) {
        AppLog.warn("Creating user cleared intent");
        Intent intent = new Intent(context, AlarmTrampolineActivity.class);

        intent.putExtra("com.freestylelibre.app.za.extras.NOTIFICATION_TYPE", alarmType.value);
        intent.putExtra("com.freestylelibre.app.za.extras.IS_USER_CLEARED", true);
        intent.setAction("com.freestylelibre.app.za.action.ALARM_CLEARED");
        return PendingIntent.getActivity(context, alarmType.value, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public final void onHandleWork(Intent finalIntent) {
        AppLog.info("onHandleWork starting...");
        // Dependencies are fetched again on every call rather than once, so the fields always hold
        // the component's current providers while a work item runs.
        AppComponent componentFactory = App.component;
        notificationManager = componentFactory.notificationManagerProvider.get();
        ttsSetting = componentFactory.ttsSettingProvider.get();
        analytics = componentFactory.analyticsProvider.get();
        glucoseSettings = componentFactory.glucoseSettingsProvider.get();
        this.alarmsManager = componentFactory.alarmsManagerProvider.get();

        try {
            // Work without an action is dropped before any lookup or state change.
            if (finalIntent.getAction() == null)
                return;

            // -1 marks a missing extra and skips the lookup. A value that matches no type is
            // caught by the null check below, and the item is dropped.
            int notificationTypeValue = finalIntent.getIntExtra("com.freestylelibre.app.za.extras.NOTIFICATION_TYPE", -1);
            NotificationType type = notificationTypeValue != -1 ? EnumValueLookup.INSTANCE.find(notificationTypeValue, NotificationType.values()) : null;

            if (type == null)
                return;

            // Glucose information is optional and only feeds the notification text of a triggered
            // alarm. The user's glucose settings are applied before formatting so the text
            // reflects them.
            GlucoseStateCalculator.GlucoseInformation glucoseInfo = finalIntent.getParcelableExtra("glucose_state_calculator::glucose_information");
            if (glucoseInfo != null)
                glucoseInfo.applySettings(glucoseSettings);

            // Only intents from createClearedIntent carry this extra. Any other clear is recorded
            // as not user-made.
            boolean isUserCleared = finalIntent.getBooleanExtra("com.freestylelibre.app.za.extras.IS_USER_CLEARED", false);

            AppLog.debug("Processing "+ finalIntent.getAction() +" ("+type.name()+")");

            switch (finalIntent.getAction()) {
                case "com.freestylelibre.app.za.action.ALARM_TRIGGERED": {
                    postAlarm(type, glucoseInfo);
                    break;
                }
                case "com.freestylelibre.app.za.action.CLEAR_ALARM": {
                    // A programmatic clear only removes the notification. It logs no analytics
                    // event and leaves the state tracker untouched.
                    notificationManager.cancel(notificationTags.get(type), 12);
                    break;
                }
                // The empty dismissed and cleared blocks fall through into the tapped block. All
                // three actions share the cancel and the analytics event, then branch on the
                // action again for their own state updates.
                case "com.freestylelibre.app.za.action.ALARM_DISMISSED": {
                }
                case "com.freestylelibre.app.za.action.ALARM_CLEARED": {
                }
                case "com.freestylelibre.app.za.action.ALARM_TAPPED":  {
                    notificationManager.cancel(notificationTags.get(type), 12);
                    AppLog.debug("in alarm_dismissed and intent.getAction is %s, is user cleared %s of type %s"
                            , finalIntent.getAction(), isUserCleared, type);
                    // Alarms-unavailable has no case here, so removing that notification logs no
                    // dismissal event.
                    switch (type) {
                        case HIGH_GLUCOSE: {
                            analytics.event("dismissedHighGlucoseAlarmNotification").log();
                            break;
                        }
                        case LOW_GLUCOSE: {
                            analytics.event("dismissedLowGlucoseAlarmNotification").log();
                            break;
                        }
                        case FIX_LOW_GLUCOSE: {
                            analytics.event("dismissedFixLowGlucoseAlarmNotification").log();
                            break;
                        }
                        case SIGNAL_LOSS: {
                            analytics.event("dismissedSignalLossAlarmNotification").log();
                            break;
                        }
                    }
                    switch (finalIntent.getAction()) {
                        // A tap silences the alarm and marks it cleared by the user at the tap
                        // time. High and low alarms also update the last-handled time, and are
                        // acknowledged only when alarm details are enabled. Signal-loss and
                        // serious-low taps are only silenced and marked cleared.
                        case "com.freestylelibre.app.za.action.ALARM_TAPPED": {
                            AlarmsManager am = alarmsManager;
                            long tapTimestamp = AlarmsManager.now();
                            am.stateTracker.silence();
                            am.stateTracker.markCleared(type, tapTimestamp, true);
                            if (type == NotificationType.HIGH_GLUCOSE || type == NotificationType.LOW_GLUCOSE) {
                                if (App.alarmDetailsEnabled) {
                                    am.stateTracker.acknowledge(type, tapTimestamp);
                                }
                                am.stateTracker.updateLastHandled(tapTimestamp);
                            }
                            break;
                        }
                        case "com.freestylelibre.app.za.action.ALARM_DISMISSED": {
                            AlarmsManager am = alarmsManager;
                            AlarmsManager.now();
                            am.stateTracker.silence();
                            // A dismissed signal-loss alarm is recorded in the shared alarms state
                            // as user-dismissed, with its episode still ongoing and not cleared.
                            if (type == NotificationType.SIGNAL_LOSS) {
                                AlarmsStateEntity alarmsState = AlarmsManager.alarmsState;
                                alarmsState.isSignalLossAlarmUserDismissed = true;
                                alarmsState.isSignalLossEpisodeOngoing = true;
                                alarmsState.isSignalLossAlarmCleared = false;
                            }
                            // One timestamp feeds both calls so the acknowledgement and the
                            // last-handled time match exactly.
                            long dismissTimestamp = AlarmsManager.now();
                            am.stateTracker.acknowledge(type, dismissTimestamp);
                            am.stateTracker.updateLastHandled(dismissTimestamp);
                            break;
                        }
                        case "com.freestylelibre.app.za.action.ALARM_CLEARED": {
                            AppLog.debug("ADCFSLLINK-11670 in performWork");
                            // A swipe-away only marks the alarm cleared. It does not silence it or
                            // record an acknowledgement.
                            alarmsManager.stateTracker.markCleared(type, AlarmsManager.now(), isUserCleared);
                            break;
                        }
                    }
                    break;
                }
            }

        } catch (Exception e) {
            AppLog.warn("Exception "+e.getMessage());
            CrashReporter.getInstance().report(e);
        }
    }

    /**
     * Picks the notification channel by alarm type. Types not listed here fall to the
     * scheduled-reminders channel.
     */
    public final NotificationBuilder getNotificationBuilder(Context context, NotificationType notificationType) {
        switch (notificationType) {
            default:
                return createNotificationBuilder(context, "scheduledRemindersChannelId", notificationType);
            case ALARMS_UNAVAILABLE:
                 return createNotificationBuilder(context, "errorsChannelId", notificationType);
            case HIGH_GLUCOSE:
                return createNotificationBuilder(context, "highGlucoseAlarmChannelId", notificationType);
            case LOW_GLUCOSE: {
                return createNotificationBuilder(context, "lowGlucoseAlarmChannelId", notificationType);
            }
            case FIX_LOW_GLUCOSE: {
                String channelId;
                // Serious-low alarms use their own channel when ChannelSupport reports it is
                // available, and share the low-glucose channel otherwise.
                if (ChannelSupport.hasFixedLowChannel(this)) {
                    channelId = "fixedLowGlucoseAlarmChannelId";
                } else {
                    channelId = "lowGlucoseAlarmChannelId";
                }
                return createNotificationBuilder(context, channelId, notificationType);
            }
            case SIGNAL_LOSS: {
                return createNotificationBuilder(context, "signalLossAlarmChannelId", notificationType);
            }
        }
    }

    /**
     * Builds the alarm body text. With glucose data and alarm details enabled, it shows either a
     * spoken-style description or the formatted value with unit and trend arrow. Otherwise it
     * shows the generic dismiss-alarm text.
     */
    public final SpannableString getContentText(GlucoseStateCalculator.GlucoseInformation info) {
        String text;

        String bgMessage = "";
        // Detailed text needs both the glucose information and the app-wide details flag. If
        // either is missing, the generic text is used.
        if (info != null && App.alarmDetailsEnabled) {
            AppLog.info("getContentText.glucoseInfo=%s", info.toString());

            boolean isTTSOn = false;

            if (ttsSetting != null) {
                OnOffSetting value = ttsSetting.get();
                if (value != null && value == OnOffSetting.ON) {
                    isTTSOn = true;
                }
            }
            // The current text-to-speech state is recorded as an analytics property each time
            // detailed text is built.
            analytics.setProperty("text_to_speech", Boolean.toString(isTTSOn));

            boolean isTTSEnabled = false;

            Context ctx = getApplicationContext();
            if (ttsSetting != null) {
                OnOffSetting value = ttsSetting.get();
                if (value != null && value == OnOffSetting.ON) {
                    isTTSEnabled = true;
                }
            }

            GlucoseDisplayState displayState = info.getDisplayState();
            Spanned result = info.formatValue(ctx, displayState);

            // A reading marked non-actionable adds the check-blood-glucose message. That message
            // is appended in every layout below.
            if (info.sensorGlucose.isNonActionable()) {
                bgMessage = ctx.getString(R.string.check_bg_message_title);
            }

            if (isTTSEnabled) {
                String spokenText;
                Resources resources = ctx.getResources();

                spokenText = SpokenGlucose.describe(resources, info.sensorGlucose.getGlucoseValue(), info.unit, info.trendArrow);

                // The message is appended only when it is non-blank. Example: a spoken description
                // D and message M become "D - M", while with no message D is used alone.
                if (!StringChecks.isBlank(bgMessage)) {
                    spokenText = TextJoin.join(spokenText, " - ", bgMessage);
                }
                AppLog.info("Spoken text [" + spokenText + "]");
                return TextStyles.styled(0, spokenText);
            } else {
                String arrowStr = "";

                // Out-of-range readings show only the formatted value, two spaces and the message,
                // with no unit or arrow.
                if (displayState.isOutOfRange()) {
                    text = result + "  " + bgMessage;
                } else {
                    String strUnit = info.unit.getLabel(ctx);
                    TrendArrow arrow = info.trendArrow;
                    // Each trend maps to an arrow: falling quickly is down, falling is down-right,
                    // stable is right, rising is up-right, and rising quickly is up.
                    // Not-determined leaves the arrow empty. Any other constant throws, and
                    // onHandleWork reports it and posts nothing.
                    switch (arrow) {
                        case NOT_DETERMINED:
                            break;
                        case FALLING_QUICKLY:
                            arrowStr = " \u2193 ";
                            break;
                        case FALLING:
                            arrowStr = " \u2198 ";
                            break;
                        case STABLE:
                            arrowStr = " \u2192 ";
                            break;
                        case RISING:
                            arrowStr = " \u2197 ";
                            break;
                        case RISING_QUICKLY:
                            arrowStr = " \u2191 ";
                            break;
                        default:
                            throw new UnexpectedBranchException();
                    }
                    // Example: a formatted value 120, unit label mg/dL, a stable trend and no
                    // message give "120 mg/dL  →  ". The double spaces come from the separators
                    // around the padded arrow.
                    text = result + " " + strUnit + " " + arrowStr + " " + bgMessage;
                }
            }
        } else {
            // The generic text is loaded through the application context. If no text is available,
            // an empty string is used so the caller never gets null.
            text = null;
            AppLog.warn("getContentText glucoseInfo null");
            Context applicationContext = this.getApplicationContext();
            if (applicationContext != null) {
                text = applicationContext.getString(R.string.dismiss_alarm);
            }
            if (text == null) {
                text = "";
            }
        }

        return TextStyles.styled(0, text);
    }

    /**
     * Appends two spaces and a warning sign to the resource string, then applies style 1, where
     * body text uses style 0.
     */
    public final SpannableString getContentTitle(int strResId) {
        String text = getString(strResId) + "  ⚠️";
        SpannableString contentTitle = TextStyles.styled(1, text);
        AppLog.info("contentTitle=%s", contentTitle);
        return contentTitle;
    }

    /**
     * Fills a builder for the given type and posts it under that type's tag and id 12, so each
     * type replaces its own earlier alarm. Every glucose and signal-loss alarm gets a dismiss
     * button, a delete intent for swipe-away, auto-cancel on tap and a type-specific sound.
     */
    public final void postAlarm(NotificationType notificationType, GlucoseStateCalculator.GlucoseInformation glucoseInfo) {
        NotificationBuilder builder = null;

        switch (notificationType) {
            case HIGH_GLUCOSE: {
                String packagename = getPackageName();
                // A stored tone of 0 selects the app's own high-alarm sound. Any other value
                // selects the system's default notification sound.
                Uri highAlarmSound = AlarmsManager.soundSettings.highAlarmTone == 0 ? AlarmSounds.highSound(packagename) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationType notificationTypeNullable = NotificationType.HIGH_GLUCOSE;
                PendingIntent clearedPendingIntent = createClearedIntent(this, notificationTypeNullable);
                PendingIntent dismissPendingIntent = createDismissIntent(this, notificationTypeNullable);
                String contentTitle = getString(R.string.dismiss_3d);
                IconCompat icon = IconCompat.createWithResource(null, "", R.drawable.delete_icon);
                Bundle extras = new Bundle();
                CharSequence title = NotificationText.limitLength(contentTitle);
                ArrayList<RemoteInputData> allowedDataTypes = new ArrayList<>();
                ArrayList<RemoteInputData> allowedDataTypes2 = new ArrayList<>();
                // Both lists are created empty, so both arrays are null and the dismiss action
                // takes no remote input.
                RemoteInputData[] remoteInputArray = allowedDataTypes.isEmpty() ? null : allowedDataTypes.toArray(new RemoteInputData[allowedDataTypes.size()]);
                RemoteInputData[] remoteInputArray2 = allowedDataTypes2.isEmpty() ? null : allowedDataTypes2.toArray(new RemoteInputData[allowedDataTypes2.size()]);
                // The button label is the dismiss string after NotificationText.limitLength.
                // Pressing the button sends the dismiss intent instead of the tap intent.
                NotificationAction action = new NotificationAction(icon, title, dismissPendingIntent, extras, remoteInputArray2, remoteInputArray, true, 0, true, false, false);
                builder = getNotificationBuilder(this, notificationTypeNullable);
                // Swiping the alarm away sends the cleared intent, which reaches onHandleWork as a
                // user clear.
                builder.notification.deleteIntent = clearedPendingIntent;
                builder.setTicker(getString(R.string.alarm_high_glucose));
                builder.setContentTitle(getContentTitle(R.string.alarm_high_glucose));
                SpannableString contentMessage = getContentText(glucoseInfo);
                builder.setContentText(contentMessage);
                // Auto-cancel removes the notification when its body is tapped, which matches the
                // cancel that the tapped action performs anyway.
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.priority = 4;
                builder.setSound(highAlarmSound);
                builder.actions.add(action);
                // Glucose and signal-loss alarms share one group key, and the channel is set
                // explicitly after the builder is created.
                builder.groupKey = "alarmsChannelId";
                builder.channelId = "highGlucoseAlarmChannelId";

                break;
            }

            case LOW_GLUCOSE: {
                String packagename = getPackageName();
                Uri lowAlarmSound = AlarmsManager.soundSettings.lowAlarmTone == 0 ? AlarmSounds.lowSound(packagename) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationType notificationTypeNullable = NotificationType.LOW_GLUCOSE;
                PendingIntent clearedPendingIntent = createClearedIntent(this, notificationTypeNullable);
                PendingIntent dismissPendingIntent = createDismissIntent(this, notificationTypeNullable);
                String contentTitle = getString(R.string.dismiss_3d);
                IconCompat icon = IconCompat.createWithResource(null, "", R.drawable.delete_icon);
                Bundle extras = new Bundle();
                CharSequence title = NotificationText.limitLength(contentTitle);
                ArrayList<RemoteInputData> allowedDataTypes = new ArrayList<>();
                ArrayList<RemoteInputData> allowedDataTypes2 = new ArrayList<>();
                RemoteInputData[] remoteInputArray = allowedDataTypes.isEmpty() ? null : allowedDataTypes.toArray(new RemoteInputData[allowedDataTypes.size()]);
                RemoteInputData[] remoteInputArray2 = allowedDataTypes2.isEmpty() ? null : allowedDataTypes2.toArray(new RemoteInputData[allowedDataTypes2.size()]);
                NotificationAction action = new NotificationAction(icon, title, dismissPendingIntent, extras, remoteInputArray2, remoteInputArray, true, 0, true, false, false);

                builder = getNotificationBuilder(this, notificationTypeNullable);

                builder.notification.deleteIntent = clearedPendingIntent;
                builder.setTicker(getString(R.string.alarm_low_glucose));
                builder.setContentTitle(getContentTitle(R.string.alarm_low_glucose));
                SpannableString contentMessage = getContentText(glucoseInfo);
                builder.setContentText(contentMessage);
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.priority = 4;
                builder.setSound(lowAlarmSound);
                builder.actions.add(action);
                builder.groupKey = "alarmsChannelId";
                builder.channelId = "lowGlucoseAlarmChannelId";
                break;
            }

            case FIX_LOW_GLUCOSE: {
                String packagename = getPackageName();
                // The serious-low sound follows the low-alarm tone setting. Its fallback is the
                // system's default alarm sound, not the default notification sound.
                Uri seriousLowSound = AlarmsManager.soundSettings.lowAlarmTone == 0 ? AlarmSounds.seriousLowSound(packagename) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                NotificationType notificationTypeNullable = NotificationType.FIX_LOW_GLUCOSE;
                PendingIntent clearedPendingIntent = createClearedIntent(this, notificationTypeNullable);
                PendingIntent dismissPendingIntent = createDismissIntent(this, notificationTypeNullable);
                String contentTitle = getString(R.string.dismiss_3d);
                IconCompat icon = IconCompat.createWithResource(null, "", R.drawable.delete_icon);
                Bundle extras = new Bundle();
                CharSequence title = NotificationText.limitLength(contentTitle);
                ArrayList<RemoteInputData> allowedDataTypes = new ArrayList<>();
                ArrayList<RemoteInputData> allowedDataTypes2 = new ArrayList<>();
                RemoteInputData[] remoteInputArray = allowedDataTypes.isEmpty() ? null : allowedDataTypes.toArray(new RemoteInputData[allowedDataTypes.size()]);
                RemoteInputData[] remoteInputArray2 = allowedDataTypes2.isEmpty() ? null : allowedDataTypes2.toArray(new RemoteInputData[allowedDataTypes2.size()]);
                NotificationAction action = new NotificationAction(icon, title, dismissPendingIntent, extras, remoteInputArray2, remoteInputArray, true, 0, true, false, false);

                builder = getNotificationBuilder(this, notificationTypeNullable);
                builder.notification.deleteIntent = clearedPendingIntent;
                builder.setTicker(getString(R.string.alarm_serious_low_glucose));
                builder.setContentTitle(getContentTitle(R.string.alarm_serious_low_glucose));
                SpannableString contentMessage = getContentText(glucoseInfo);
                builder.setContentText(contentMessage);
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.priority = 4;
                builder.setSound(seriousLowSound);
                builder.actions.add(action);
                builder.groupKey = "alarmsChannelId";
                // The serious-low channel is set explicitly here, after the builder was created
                // with the channel chosen by getNotificationBuilder.
                builder.channelId = "fixedLowGlucoseAlarmChannelId";
                break;
            }

            // The alarms-unavailable notice has no dismiss button and no tone choice. It uses the
            // errors group and its own icon.
            case ALARMS_UNAVAILABLE: {
                NotificationType notificationTypeNullable = NotificationType.ALARMS_UNAVAILABLE;
                PendingIntent deletePendingIntent = createClearedIntent(this, notificationTypeNullable);
                Uri soundUri = AlarmSounds.alarmsUnavailableSound(getPackageName());
                builder = getNotificationBuilder(this, notificationTypeNullable);
                builder.notification.deleteIntent = deletePendingIntent;
                builder.setTicker(getString(R.string.alarms_unavailable_title));
                builder.setContentTitle(getString(R.string.alarms_unavailable_title) + "  ⚠️");
                builder.setContentText(getString(R.string.alarms_unavailable_msg7));
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.priority = 4;
                builder.setSound(soundUri);
                builder.notification.icon = R.drawable.ic_stat_notify_unavailable_grey;
                builder.groupKey = "errorsChannelId";
                // Alert-once is set, so reposting this notice while it is still shown updates it
                // without sounding again.
                builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                break;
            }

            case SIGNAL_LOSS: {
                NotificationType notificationTypeNullable = NotificationType.SIGNAL_LOSS;
                PendingIntent clearedIntent = createClearedIntent(this, notificationTypeNullable);
                PendingIntent dismissIntent = createDismissIntent(this, notificationTypeNullable);
                String contentTitle = getString(R.string.dismiss_3d);
                IconCompat icon = IconCompat.createWithResource(null, "", R.drawable.delete_icon);
                Bundle extras = new Bundle();
                CharSequence title = NotificationText.limitLength(contentTitle);
                ArrayList<RemoteInputData> allowedDataTypes = new ArrayList<>();
                ArrayList<RemoteInputData> allowedDataTypes2 = new ArrayList<>();
                RemoteInputData[] remoteInputArray = allowedDataTypes.isEmpty() ? null : allowedDataTypes.toArray(new RemoteInputData[allowedDataTypes.size()]);
                RemoteInputData[] remoteInputArray2 = allowedDataTypes2.isEmpty() ? null : allowedDataTypes2.toArray(new RemoteInputData[allowedDataTypes2.size()]);
                NotificationAction action = new NotificationAction(icon, title, dismissIntent, extras, remoteInputArray2, remoteInputArray, true, 0, true, false, false);
                String packageName = getPackageName();
                // The signal-loss sound follows its own tone setting. A value of 0 selects the
                // app's sound, and any other value selects the default notification sound.
                Uri alarmSound = AlarmsManager.soundSettings.signalLossAlarmTone == 0 ? AlarmSounds.signalLossSound(packageName) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder = getNotificationBuilder(this, notificationTypeNullable);
                builder.notification.deleteIntent = clearedIntent;
                builder.setTicker(getString(R.string.alarm_signal_loss));
                builder.setContentTitle(getString(R.string.signal_loss_title) + "  ⚠️");
                builder.setContentText(getString(R.string.signal_loss_msg));
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                builder.priority = 4;
                builder.actions.add(action);
                builder.setSound(alarmSound);
                builder.groupKey = "alarmsChannelId";
                builder.channelId = "signalLossAlarmChannelId";
                // The signal-loss alarm swaps in its own icon, replacing the grey alarm icon set
                // in createNotificationBuilder.
                builder.notification.icon = R.drawable.ic_stat_notify_unavailable_grey_red;

                break;
            }
        }

        // types without an alarm notification are still passed on, with no notification
        Notification notification = builder != null ? builder.build() : null;
        // The tag and id 12 match the pair used by the cancel calls in onHandleWork, so a later
        // tap, dismiss, clear or CLEAR_ALARM removes exactly this notification.
        notificationManager.notify(notificationTags.get(notificationType), 12, notification);
    }

}
