package unnamed;

/** A glucose reading from the sensor, in mg/dL. */
public class SensorGlucose {

    private final double glucoseValue;
    private final boolean nonActionable;

    public SensorGlucose(double glucoseValue, boolean nonActionable) {
        this.glucoseValue = glucoseValue;
        this.nonActionable = nonActionable;
    }

    public double getGlucoseValue() {
        return glucoseValue;
    }

    /** True when the reading is not to be acted on without a blood glucose check. */
    public boolean isNonActionable() {
        return nonActionable;
    }
}
