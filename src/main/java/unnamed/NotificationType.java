package unnamed;

/** The alarm notifications. Each value travels as the NOTIFICATION_TYPE extra. */
public enum NotificationType {
    ALARMS_UNAVAILABLE(0), SIGNAL_LOSS(1), FIX_LOW_GLUCOSE(2), LOW_GLUCOSE(3), HIGH_GLUCOSE(4);

    public final int value;

    NotificationType(int value) {
        this.value = value;
    }
}
