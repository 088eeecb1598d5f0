package unnamed;

public final class AlarmVibration {

    /** Off and on times in milliseconds, starting with the delay before the first buzz. */
    public static final long[] PATTERN = {0, 500, 250, 500, 250, 500};
}
