package unnamed;

/** How a reading is shown: as a value, or as LO or HI outside the sensor's range. */
public enum GlucoseDisplayState {
    LO, IN_RANGE, HI;

    static GlucoseDisplayState of(double mgPerDl) {
        return mgPerDl < 40 ? LO : mgPerDl > 500 ? HI : IN_RANGE;
    }

    public boolean isOutOfRange() {
        return this != IN_RANGE;
    }
}
