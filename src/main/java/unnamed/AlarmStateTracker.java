package unnamed;

import java.util.EnumMap;
import java.util.Map;

/** What the user has done with the alarms, where the rest of the app can read it. */
public class AlarmStateTracker {

    public volatile boolean silenced;
    /** When each type was last cleared, and whether the user cleared it. */
    public final Map<NotificationType, Long> clearedAt = new EnumMap<>(NotificationType.class);
    public final Map<NotificationType, Boolean> clearedByUser = new EnumMap<>(NotificationType.class);
    /** When each type was last acknowledged. */
    public final Map<NotificationType, Long> acknowledgedAt = new EnumMap<>(NotificationType.class);
    public volatile long lastHandled;

    public void silence() {
        silenced = true;
    }

    public synchronized void markCleared(NotificationType type, long timestamp, boolean userCleared) {
        clearedAt.put(type, timestamp);
        clearedByUser.put(type, userCleared);
    }

    public synchronized void acknowledge(NotificationType type, long timestamp) {
        acknowledgedAt.put(type, timestamp);
    }

    public void updateLastHandled(long timestamp) {
        lastHandled = timestamp;
    }
}
