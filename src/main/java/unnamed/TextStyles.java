package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

public final class TextStyles {

    /** The text with the given android.graphics.Typeface style (0 normal, 1 bold) over all of it. */
    public static SpannableString styled(int style, String text) {
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new StyleSpan(style), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }
}
