package flipboard.toolbox;

import java.util.Map;

/** Null-safe conversions of values read from JSON. */
public class JavaUtil {
    /** Whole numbers (which Gson reads as doubles) lose their ".0". */
    public static String asString(Object value) {
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return String.valueOf(((Number) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    public static String getString(Map map, String key) {
        return map == null ? null : asString(map.get(key));
    }
}
