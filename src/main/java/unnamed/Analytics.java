// Stand-in for an analytics service: log() writes the event name, with the properties set so far,
// to the log.
package unnamed;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Analytics {

    private final Map<String, String> properties = new TreeMap<>();

    public Event event(String name) {
        return new Event(name);
    }

    public synchronized void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public final class Event {

        private final String name;

        Event(String name) {
            this.name = name;
        }

        public void log() {
            synchronized (Analytics.this) {
                Log.i("Analytics", name + " " + properties);
            }
        }
    }
}
