/*
 * Exercises the glucose alarm service under Robolectric: app start, how each alarm type is posted,
 * the reading text, the tap, Dismiss and swipe paths, clear requests and the tutorial's content
 * intent. Requests are intents made of the action prefix and the NOTIFICATION_TYPE extra. Some go
 * through enqueueAlarmWork to a started service, whose worker thread is polled until it stops
 * itself. Others call onHandleWork directly on the test thread. Assertions read the shadow
 * NotificationManager, the shared AlarmStateTracker, AlarmsManager's static state and the
 * Analytics log lines.
 */
package com.torvodor.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.abbottdiabetescare.flashglucose.sensorabstractionservice.TrendArrow;
import com.freestylelibre.app.za.R;
import com.torvodor.app.core.App;
import com.torvodor.app.core.alarms.AlarmsManager;
import com.torvodor.app.database.AlarmsStateEntity;
import com.torvodor.app.ui.AlarmTrampolineActivity;
import com.torvodor.app.ui.help.AlarmTutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.AlarmSounds;
import unnamed.AlarmStateTracker;
import unnamed.AlarmVibration;
import unnamed.GlucoseStateCalculator.GlucoseInformation;
import unnamed.GlucoseUnit;
import unnamed.NotificationType;
import unnamed.SensorGlucose;

import static unnamed.NotificationType.*;

@RunWith(RobolectricTestRunner.class)
public class GlucoseAlarmServiceTest {

    /**
     * The extra holding a NotificationType's int value; request() puts it on every intent it
     * builds.
     */
    private static final String TYPE = "com.freestylelibre.app.za.extras.NOTIFICATION_TYPE";
    private static final String ACTION = "com.freestylelibre.app.za.action.";
    /**
     * The extra key under which a parcelled GlucoseInformation travels with a trigger request.
     */
    private static final String INFO = "glucose_state_calculator::glucose_information";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * Fetched from App.component when the test instance is created, so it is the tracker of the
     * one AlarmsManager the component hands out.
     */
    private final AlarmStateTracker tracker = App.component.alarmsManagerProvider.get().stateTracker;

    /**
     * Static state outlives a single test, so each test starts with alarm details on, the bundled
     * high tone, and a signal-loss state with no ongoing episode and the alarm cleared.
     */
    @Before
    public void resetAppState() {
        App.alarmDetailsEnabled = true;
        AlarmsManager.soundSettings.highAlarmTone = 0;
        AlarmsManager.alarmsState.isSignalLossAlarmUserDismissed = false;
        AlarmsManager.alarmsState.isSignalLossEpisodeOngoing = false;
        AlarmsManager.alarmsState.isSignalLossAlarmCleared = true;
    }

    /**
     * Example: request("CLEAR_ALARM", HIGH_GLUCOSE) gives the action prefix plus CLEAR_ALARM, with
     * the type extra 4.
     */
    private static Intent request(String action, NotificationType type) {
        return new Intent(ACTION + action).putExtra(TYPE, type.value);
    }

    private static GlucoseInformation reading(double mgPerDl, boolean nonActionable, TrendArrow trend) {
        return new GlucoseInformation(new SensorGlucose(mgPerDl, nonActionable), GlucoseUnit.MG_PER_DL, trend);
    }

    /** Runs the service that enqueueAlarmWork started, as the host does, until it stops itself. */
    private void runStartedService() throws InterruptedException {
        // Pops the next intent given to startService; it already names the service component, so
        // it can serve as the start intent.
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand hands the intent to the worker thread and returns at once, so the loop
        // below has to wait for the work to finish.
        GlucoseAlarmService service = Robolectric.buildService(GlucoseAlarmService.class, started)
                .create().startCommand(0, 1).get();
        // Polls every 10 ms until stopSelf has run, failing after 500 tries, which is about five
        // seconds.
        for (int i = 0; !shadowOf(service).isStoppedBySelf(); i++) {
            assertTrue("the service did not stop", i < 500);
            Thread.sleep(10);
        }
    }

    /** Handles the request as the service's worker thread does, on this thread. */
    private GlucoseAlarmService handle(Intent intent) {
        // The service is created without a start command, so onHandleWork runs synchronously and
        // its notification is posted by the time this returns.
        GlucoseAlarmService service = Robolectric.setupService(GlucoseAlarmService.class);
        service.onHandleWork(intent);
        return service;
    }

    private Notification posted(NotificationType type) {
        // Looks a notification up by the service's per-type tag and id 12; null means no
        // notification of that type is showing.
        return shadowOf(notificationManager).getNotification(GlucoseAlarmService.notificationTags.get(type), 12);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void open(PendingIntent pendingIntent) throws InterruptedException {
        // Replays the intent saved in the pending intent through the trampoline activity, which
        // enqueues it, then runs the started service to handle it.
        Robolectric.buildActivity(AlarmTrampolineActivity.class, shadowOf(pendingIntent).getSavedIntent()).create();
        runStartedService();
    }

    private static boolean analyticsLogged(String text) {
        // Matches by substring across every Analytics log line recorded so far, so one logged
        // event containing the text is enough.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.contains(text));
    }

    // Build and start

    @Test
    public void appStartsAndEnqueuedWorkReachesTheService() throws InterruptedException {
        assertNotNull(App.component);
        // The five channels App.onCreate registers.
        assertEquals(5, shadowOf(notificationManager).getNotificationChannels().size());
        GlucoseAlarmService.enqueueAlarmWork(app, request("ALARM_TRIGGERED", HIGH_GLUCOSE));
        runStartedService();
        assertNotNull(posted(HIGH_GLUCOSE));
    }

    // Posting alarms

    @Test
    public void eachTypeIsPostedUnderItsOwnTagAndReplacedOnRetrigger() throws InterruptedException {
        // Per type: notification type, channel id, title word, small icon, sound, group key and
        // body text for a trigger without a reading.
        Object[][] expected = {
                {HIGH_GLUCOSE, "highGlucoseAlarmChannelId", "High glucose alarm", R.drawable.ic_stat_notify_alarm_grey,
                        AlarmSounds.highSound(app.getPackageName()), "alarmsChannelId", "Tap to dismiss the alarm"},
                {LOW_GLUCOSE, "lowGlucoseAlarmChannelId", "Low glucose alarm", R.drawable.ic_stat_notify_alarm_grey,
                        AlarmSounds.lowSound(app.getPackageName()), "alarmsChannelId", "Tap to dismiss the alarm"},
                {FIX_LOW_GLUCOSE, "fixedLowGlucoseAlarmChannelId", "Serious low glucose alarm",
                        R.drawable.ic_stat_notify_alarm_grey, AlarmSounds.seriousLowSound(app.getPackageName()),
                        "alarmsChannelId", "Tap to dismiss the alarm"},
                {SIGNAL_LOSS, "signalLossAlarmChannelId", "Signal lost", R.drawable.ic_stat_notify_unavailable_grey_red,
                        AlarmSounds.signalLossSound(app.getPackageName()), "alarmsChannelId",
                        "The sensor has not been read for a while."},
                {ALARMS_UNAVAILABLE, "errorsChannelId", "Alarms unavailable", R.drawable.ic_stat_notify_unavailable_grey,
                        AlarmSounds.alarmsUnavailableSound(app.getPackageName()), "errorsChannelId",
                        "Alarms cannot sound right now. Tap to learn more."},
        };
        for (Object[] row : expected) {
            GlucoseAlarmService.enqueueAlarmWork(app, request("ALARM_TRIGGERED", (NotificationType) row[0]));
            runStartedService();
        }
        // Re-triggering HIGH_GLUCOSE must replace its notification under the same tag and id, so
        // the count below stays five, not six.
        GlucoseAlarmService.enqueueAlarmWork(app, request("ALARM_TRIGGERED", HIGH_GLUCOSE));
        runStartedService();
        assertEquals(5, shadowOf(notificationManager).size());
        for (Object[] row : expected) {
            Notification notification = posted((NotificationType) row[0]);
            assertEquals(row[1], notification.getChannelId());
            // Each title is the title word followed by two spaces and a warning sign.
            assertEquals(row[2] + "  ⚠️", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Signal loss is the only type whose ticker differs from its title word.
            assertEquals(row[2].equals("Signal lost") ? "Signal loss alarm" : row[2], notification.tickerText.toString());
            assertEquals(row[3], notification.getSmallIcon().getResId());
            assertEquals(row[4], notification.sound);
            assertEquals(row[5], notification.getGroup());
            assertEquals(row[6], text(notification));
            assertEquals(AlarmVibration.PATTERN, notification.vibrate);
            assertEquals(4, notification.priority);
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            boolean unavailable = row[0] == ALARMS_UNAVAILABLE;
            // Only ALARMS_UNAVAILABLE carries the only-alert-once flag, while every type
            // auto-cancels.
            assertEquals(unavailable, (notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
            assertEquals(ACTION + "ALARM_CLEARED", shadowOf(notification.deleteIntent).getSavedIntent().getAction());
            // ALARMS_UNAVAILABLE has no actions; every other type has exactly one Dismiss action,
            // which sends ALARM_DISMISSED.
            if (unavailable) {
                assertNull(notification.actions);
            } else {
                assertEquals(1, notification.actions.length);
                assertEquals("Dismiss", notification.actions[0].title.toString());
                assertEquals(ACTION + "ALARM_DISMISSED",
                        shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
            }
        }
    }

    @Test
    public void toneSettingOtherThanZeroPicksTheSystemDefaultSound() {
        // Any value other than 0 takes this path; 1 is one such value.
        AlarmsManager.soundSettings.highAlarmTone = 1;
        handle(request("ALARM_TRIGGERED", HIGH_GLUCOSE));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), posted(HIGH_GLUCOSE).sound);
    }

    @Test
    public void fixedLowBuilderFallsBackToTheLowChannelWithoutTheFixedLowChannel() {
        GlucoseAlarmService service = Robolectric.setupService(GlucoseAlarmService.class);
        assertEquals("fixedLowGlucoseAlarmChannelId", service.getNotificationBuilder(service, FIX_LOW_GLUCOSE).channelId);
        // Once the channel is deleted, hasFixedLowChannel turns false and the builder falls back
        // to the low channel.
        notificationManager.deleteNotificationChannel("fixedLowGlucoseAlarmChannelId");
        assertEquals("lowGlucoseAlarmChannelId", service.getNotificationBuilder(service, FIX_LOW_GLUCOSE).channelId);
    }

    // Reading text

    @Test
    public void readingIsShownInTheUsersUnit() throws InterruptedException {
        // commit writes synchronously, so the service reads MMOL_PER_L on this run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("glucose_unit", "MMOL_PER_L").commit();
        GlucoseAlarmService.enqueueAlarmWork(app,
                request("ALARM_TRIGGERED", HIGH_GLUCOSE).putExtra(INFO, reading(180, false, TrendArrow.RISING)));
        runStartedService();
        // 180 / 18.0182 ≈ 9.99 shows as 10.0; then come the unit, two spaces, the rising arrow and
        // two trailing spaces.
        assertEquals("10.0 mmol/L  \u2197  ", text(posted(HIGH_GLUCOSE)));
    }

    @Test
    public void textToSpeechGivesASpokenSentenceAndIsRecorded() {
        // With text to speech ON, the body is SpokenGlucose's sentence instead of the written
        // value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("text_to_speech", "ON").commit();
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE).putExtra(INFO, reading(100, true, TrendArrow.STABLE)));
        // A non-actionable reading adds " - Check blood glucose" after the sentence.
        assertEquals("Glucose 100 milligrams per decilitre, stable - Check blood glucose", text(posted(LOW_GLUCOSE)));
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE).putExtra(INFO, reading(100, false, TrendArrow.FALLING)));
        assertEquals("Glucose 100 milligrams per decilitre, falling", text(posted(LOW_GLUCOSE)));
        // A probe event prints the analytics properties set so far, showing that the service
        // recorded text_to_speech as true.
        App.component.analyticsProvider.get().event("probe").log();
        assertTrue(analyticsLogged("probe {text_to_speech=true}"));
    }

    @Test
    public void outOfRangeShowsOnlyTheLoOrHiWordAndMessage() {
        // 30 mg/dL is under 40, so LO replaces the value and no arrow is shown. The non-actionable
        // flag adds the check message after two spaces.
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE).putExtra(INFO, reading(30, true, TrendArrow.FALLING)));
        assertEquals("LO  Check blood glucose", text(posted(LOW_GLUCOSE)));
        // 600 mg/dL is over 500, giving HI and two spaces, with nothing after them for an
        // actionable reading.
        handle(request("ALARM_TRIGGERED", HIGH_GLUCOSE).putExtra(INFO, reading(600, false, TrendArrow.RISING)));
        assertEquals("HI  ", text(posted(HIGH_GLUCOSE)));
    }

    @Test
    public void undeterminedTrendShowsNoArrow() {
        // NOT_DETERMINED leaves out the arrow and its trailing spaces, so only value, unit and two
        // spaces remain.
        handle(request("ALARM_TRIGGERED", HIGH_GLUCOSE).putExtra(INFO, reading(250, false, TrendArrow.NOT_DETERMINED)));
        assertEquals("250 mg/dL  ", text(posted(HIGH_GLUCOSE)));
        // Text to speech is never set in this test, so the preference defaults to OFF and the
        // property reads false.
        App.component.analyticsProvider.get().event("probe").log();
        assertTrue(analyticsLogged("probe {text_to_speech=false}"));
    }

    @Test
    public void noReadingOrAlarmDetailsOffShowsTheDismissText() {
        handle(request("ALARM_TRIGGERED", HIGH_GLUCOSE));
        assertEquals("Tap to dismiss the alarm", text(posted(HIGH_GLUCOSE)));
        // With details off, even a supplied reading is hidden behind the dismiss hint.
        App.alarmDetailsEnabled = false;
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE).putExtra(INFO, reading(60, false, TrendArrow.FALLING)));
        assertEquals("Tap to dismiss the alarm", text(posted(LOW_GLUCOSE)));
    }

    // Tap, dismiss, clear

    @Test
    public void tapCancelsThatAlarmSilencesAndAcknowledges() throws InterruptedException {
        handle(request("ALARM_TRIGGERED", HIGH_GLUCOSE));
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE));
        // Tapping the content intent goes through the trampoline activity and the started service.
        open(posted(HIGH_GLUCOSE).contentIntent);
        assertNull(posted(HIGH_GLUCOSE));
        assertNotNull(posted(LOW_GLUCOSE));
        assertTrue(analyticsLogged("dismissedHighGlucoseAlarmNotification"));
        assertTrue(tracker.silenced);
        assertTrue(tracker.clearedByUser.get(HIGH_GLUCOSE));
        // The clear, acknowledge and last-handled times all share the one timestamp taken for the
        // tap.
        long tapTime = tracker.clearedAt.get(HIGH_GLUCOSE);
        assertEquals(tapTime, (long) tracker.acknowledgedAt.get(HIGH_GLUCOSE));
        assertEquals(tapTime, tracker.lastHandled);
    }

    @Test
    public void tapAcknowledgesOnlyHighAndLowWithAlarmDetailsOn() {
        // FIX_LOW_GLUCOSE is marked cleared by the user but is not acknowledged, and lastHandled
        // keeps its initial 0.
        handle(request("ALARM_TAPPED", FIX_LOW_GLUCOSE));
        assertTrue(tracker.clearedByUser.get(FIX_LOW_GLUCOSE));
        assertTrue(tracker.acknowledgedAt.isEmpty());
        assertEquals(0, tracker.lastHandled);
        // With details off, LOW_GLUCOSE is not acknowledged either, yet lastHandled still takes
        // the clear time.
        App.alarmDetailsEnabled = false;
        handle(request("ALARM_TAPPED", LOW_GLUCOSE));
        assertTrue(tracker.acknowledgedAt.isEmpty());
        assertEquals((long) tracker.clearedAt.get(LOW_GLUCOSE), tracker.lastHandled);
    }

    @Test
    public void dismissSilencesAcknowledgesAndMarksTheSignalLossEpisode() throws InterruptedException {
        handle(request("ALARM_TRIGGERED", SIGNAL_LOSS));
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE));
        open(posted(SIGNAL_LOSS).actions[0].actionIntent);
        assertNull(posted(SIGNAL_LOSS));
        assertNotNull(posted(LOW_GLUCOSE));
        assertTrue(analyticsLogged("dismissedSignalLossAlarmNotification"));
        assertTrue(tracker.silenced);
        // Dismiss acknowledges the alarm without recording any clear.
        assertTrue(tracker.clearedAt.isEmpty());
        assertEquals((long) tracker.acknowledgedAt.get(SIGNAL_LOSS), tracker.lastHandled);
        // Dismissing signal loss also marks the episode as ongoing and user-dismissed and the
        // alarm as not cleared, the opposite of what resetAppState set.
        AlarmsStateEntity state = AlarmsManager.alarmsState;
        assertTrue(state.isSignalLossAlarmUserDismissed);
        assertTrue(state.isSignalLossEpisodeOngoing);
        assertFalse(state.isSignalLossAlarmCleared);
    }

    @Test
    public void swipeMarksTheAlarmClearedByTheUser() throws InterruptedException {
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE));
        handle(request("ALARM_TRIGGERED", HIGH_GLUCOSE));
        // Sends the delete intent, as a swipe does.
        open(posted(LOW_GLUCOSE).deleteIntent);
        assertNull(posted(LOW_GLUCOSE));
        assertNotNull(posted(HIGH_GLUCOSE));
        assertTrue(analyticsLogged("dismissedLowGlucoseAlarmNotification"));
        assertTrue(tracker.clearedByUser.get(LOW_GLUCOSE));
        // Unlike a tap or Dismiss, a swipe neither silences nor acknowledges.
        assertFalse(tracker.silenced);
        assertTrue(tracker.acknowledgedAt.isEmpty());
        // A bare ALARM_CLEARED request records the clear with clearedByUser false, unlike the one
        // sent through the delete intent.
        handle(request("ALARM_CLEARED", HIGH_GLUCOSE));
        assertFalse(tracker.clearedByUser.get(HIGH_GLUCOSE));
    }

    @Test
    public void clearRequestCancelsOnlyThatType() throws InterruptedException {
        handle(request("ALARM_TRIGGERED", HIGH_GLUCOSE));
        handle(request("ALARM_TRIGGERED", LOW_GLUCOSE));
        GlucoseAlarmService.enqueueAlarmWork(app, request("CLEAR_ALARM", HIGH_GLUCOSE));
        runStartedService();
        assertNull(posted(HIGH_GLUCOSE));
        assertNotNull(posted(LOW_GLUCOSE));
        // CLEAR_ALARM cancels the notification only; the tracker records no clear.
        assertTrue(tracker.clearedAt.isEmpty());
    }

    @Test
    public void requestsWithoutActionOrKnownTypeChangeNothing() {
        handle(request("ALARM_TRIGGERED", ALARMS_UNAVAILABLE));
        // Requests with no action, with no type, or with the unknown value 99: none of them
        // cancels, silences or logs anything.
        handle(new Intent().putExtra(TYPE, ALARMS_UNAVAILABLE.value));
        handle(new Intent(ACTION + "ALARM_TAPPED"));
        handle(new Intent(ACTION + "ALARM_TAPPED").putExtra(TYPE, 99));
        assertNotNull(posted(ALARMS_UNAVAILABLE));
        assertFalse(tracker.silenced);
        // A proper tap on ALARMS_UNAVAILABLE cancels it, yet even then no analytics event is
        // logged.
        handle(request("ALARM_TAPPED", ALARMS_UNAVAILABLE));
        assertNull(posted(ALARMS_UNAVAILABLE));
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
    }

    // Alarm tutorial

    @Test
    public void alarmsUnavailableNotificationOpensTheTutorial() {
        handle(request("ALARM_TRIGGERED", ALARMS_UNAVAILABLE));
        // The saved intents are the stack the content intent will start; with no parent declared,
        // that is the tutorial alone.
        Intent[] intents = shadowOf(posted(ALARMS_UNAVAILABLE).contentIntent).getSavedIntents();
        assertEquals(1, intents.length);
        assertEquals(AlarmTutorialActivity.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(ALARMS_UNAVAILABLE.value, intents[0].getIntExtra(TYPE, -1));
        // Every bit of that flag mask must be set on the tutorial intent.
        assertEquals(268484608, intents[0].getFlags() & 268484608);
        AlarmTutorialActivity tutorial = Robolectric.buildActivity(AlarmTutorialActivity.class, intents[0]).setup().get();
        // The first child of the content view is the layout's root, expected to be a TextView that
        // holds the tutorial text.
        TextView text = (TextView) ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.alarm_tutorial_text), text.getText().toString());
    }

    @Test
    public void declaredParentActivityLandsInFrontOfTheTutorial() throws Exception {
        ComponentName tutorial = new ComponentName(app, AlarmTutorialActivity.class);
        ActivityInfo tutorialInfo = app.getPackageManager().getActivityInfo(tutorial, 0);
        // Registers a parent activity and names it as the tutorial's parentActivityName, so the
        // helper finds it.
        ActivityInfo home = new ActivityInfo();
        home.packageName = app.getPackageName();
        home.name = "com.torvodor.app.ui.HomeActivity";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(home);
        tutorialInfo.parentActivityName = home.name;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(tutorialInfo);
        // Builds the content intent directly on the errors channel after the parent is in place.
        PendingIntent content = GlucoseAlarmService.createNotificationBuilder(app, "errorsChannelId", ALARMS_UNAVAILABLE)
                .contentIntent;
        Intent[] intents = shadowOf(content).getSavedIntents();
        // The parent comes first and the tutorial second. The flag mask moves to the parent, and
        // the tutorial intent lacks FLAG_ACTIVITY_CLEAR_TASK.
        assertEquals(2, intents.length);
        assertEquals(home.name, intents[0].getComponent().getClassName());
        assertEquals(268484608, intents[0].getFlags() & 268484608);
        assertEquals(tutorial, intents[1].getComponent());
        assertEquals(0, intents[1].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
