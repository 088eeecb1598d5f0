package unnamed;

import android.content.SharedPreferences;

/** The user's glucose settings, kept in the app's shared preferences. */
public class GlucoseSettings {

    private final SharedPreferences preferences;

    public GlucoseSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /** The unit glucose is shown in, mg/dL when unset. */
    public GlucoseUnit getUnit() {
        return GlucoseUnit.valueOf(preferences.getString("glucose_unit", GlucoseUnit.MG_PER_DL.name()));
    }
}
