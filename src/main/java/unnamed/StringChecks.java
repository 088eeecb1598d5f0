package unnamed;

public final class StringChecks {

    /** True for null, empty or white-space-only text. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
