/*
 * Carries one reading, its trend and its display unit between components as a Parcelable, and
 * turns the value into display text. The parcel holds, in order, the mg/dL value as a double, the
 * non-actionable flag as an int, and then the unit and the trend by enum name. createFromParcel
 * reads them back in that same order, so the two must change together. getDisplayState picks LO,
 * IN_RANGE or HI from the mg/dL value. formatValue uses the state it is given, not one recomputed
 * from the value, to choose between a string resource and the unit's formatted number.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannedString;
import android.text.Spanned;

import com.abbottdiabetescare.flashglucose.sensorabstractionservice.TrendArrow;
import com.freestylelibre.app.za.R;

public class GlucoseStateCalculator {

    /** A reading with its trend and the unit it is shown in; it travels in intents. */
    public static class GlucoseInformation implements Parcelable {

        public static final Creator<GlucoseInformation> CREATOR = new Creator<GlucoseInformation>() {
            @Override
            public GlucoseInformation createFromParcel(Parcel in) {
                return new GlucoseInformation(new SensorGlucose(in.readDouble(), in.readInt() != 0),
                        GlucoseUnit.valueOf(in.readString()), TrendArrow.valueOf(in.readString()));
            }

            @Override
            public GlucoseInformation[] newArray(int size) {
                return new GlucoseInformation[size];
            }
        };

        public final SensorGlucose sensorGlucose;
        /**
         * Not final, because applySettings replaces it with the user's unit after construction or
         * unparcelling.
         */
        public GlucoseUnit unit;
        public final TrendArrow trendArrow;

        public GlucoseInformation(SensorGlucose sensorGlucose, GlucoseUnit unit, TrendArrow trendArrow) {
            this.sensorGlucose = sensorGlucose;
            this.unit = unit;
            this.trendArrow = trendArrow;
        }

        /** Takes the user's unit from the settings. */
        public void applySettings(GlucoseSettings settings) {
            unit = settings.getUnit();
        }

        public GlucoseDisplayState getDisplayState() {
            return GlucoseDisplayState.of(sensorGlucose.getGlucoseValue());
        }

        /** The value in the unit, or LO or HI when out of range. */
        public Spanned formatValue(Context context, GlucoseDisplayState state) {
            String text;
            if (state == GlucoseDisplayState.LO) {
                text = context.getString(R.string.glucose_lo);
            } else if (state == GlucoseDisplayState.HI) {
                text = context.getString(R.string.glucose_hi);
            } else {
                // Example: 180 mg/dL in MMOL_PER_L is 180 / 18.0182 ≈ 9.99, which the one-decimal
                // pattern shows as 10.0.
                text = unit.format(sensorGlucose.getGlucoseValue());
            }
            return new SpannedString(text);
        }

        @Override
        public String toString() {
            return "GlucoseInformation{" + sensorGlucose.getGlucoseValue() + " mg/dL, "
                    + (sensorGlucose.isNonActionable() ? "non-actionable, " : "") + unit + ", " + trendArrow + "}";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeDouble(sensorGlucose.getGlucoseValue());
            out.writeInt(sensorGlucose.isNonActionable() ? 1 : 0);
            out.writeString(unit.name());
            out.writeString(trendArrow.name());
        }
    }
}
