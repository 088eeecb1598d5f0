/*
 * Keeps notification text within one fixed maximum length.
 */
package unnamed;

public final class NotificationText {

    private static final int MAX_LENGTH = 5120;

    /** Cuts text longer than 5120 characters. */
    public static CharSequence limitLength(CharSequence text) {
        // Null, or text of 5120 characters or fewer, is returned as is; a 6000-character text
        // returns its first 5120.
        return text != null && text.length() > MAX_LENGTH ? text.subSequence(0, MAX_LENGTH) : text;
    }
}
