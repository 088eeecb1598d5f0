package unnamed;

public final class TextJoin {

    /** The parts one after another. */
    public static String join(String... parts) {
        return String.join("", parts);
    }
}
