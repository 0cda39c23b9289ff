package flipboard.toolbox;

import java.util.Locale;

public class StringUtil {
    /** String.format in the device's locale. */
    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }
}
