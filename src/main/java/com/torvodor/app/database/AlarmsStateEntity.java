/*
 * Mutable signal-loss alarm flags, shared through the static AlarmsManager.alarmsState.
 */
package com.torvodor.app.database;

/** The alarms' shared state. */
public class AlarmsStateEntity {
    public boolean isSignalLossAlarmUserDismissed;
    public boolean isSignalLossEpisodeOngoing;
    public boolean isSignalLossAlarmCleared;
}
