package com.torvodor.app.core.alarms;

import com.torvodor.app.database.AlarmsStateEntity;

import unnamed.AlarmStateTracker;

/** Holds the alarms' state and the user's alarm tone choices. */
public class AlarmsManager {

    public static final AlarmsStateEntity alarmsState = new AlarmsStateEntity();
    public static final SoundSettings soundSettings = new SoundSettings();

    public AlarmStateTracker stateTracker = new AlarmStateTracker();

    /** Wall-clock time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** The chosen tone of each alarm: 0 is the bundled sound, anything else a system default. */
    public static class SoundSettings {
        public int highAlarmTone;
        public int lowAlarmTone;
        public int signalLossAlarmTone;
    }
}
