/*
 * Appends text to a builder and colours only the appended range, returning the same builder so
 * that calls chain.
 */
package flipboard.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/** Appends styled text to a builder. */
public class TextStyler {
    public static SpannableStringBuilder apply(SpannableStringBuilder builder, String text, int color) {
        // The start is read before appending: builder "ab" plus "cd" spans 2 to 4.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
