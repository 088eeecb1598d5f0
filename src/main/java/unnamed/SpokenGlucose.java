package unnamed;

import android.content.res.Resources;

import com.abbottdiabetescare.flashglucose.sensorabstractionservice.TrendArrow;
import com.freestylelibre.app.za.R;

public final class SpokenGlucose {

    /** A sentence for text to speech: the value, the unit in words and the trend in words. */
    public static String describe(Resources resources, double glucoseValue, GlucoseUnit unit, TrendArrow trend) {
        return resources.getString(R.string.spoken_glucose, unit.format(glucoseValue),
                resources.getString(unit.spokenLabel), resources.getStringArray(R.array.spoken_trends)[trend.ordinal()]);
    }
}
