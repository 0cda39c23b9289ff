/*
 * Wraps android.util.Log so each instance logs under one fixed tag. Every level method formats the
 * message first and then hands it to the matching platform call.
 */
package flipboard.util;

/** The app's tagged logger, over android.util.Log. Arguments are applied with String.format. */
public class Log {
    public static final Log main = new Log("flipboard");

    private final String tag;

    private Log(String tag) {
        this.tag = tag;
    }

    public static Log getLog(String tag) {
        return new Log(tag);
    }

    /**
     * With null or no arguments the message is returned untouched, so a literal '%' in it, as in
     * "100% done", is never read as a format code.
     */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public void debug(String message, Object... args) {
        android.util.Log.d(tag, format(message, args));
    }

    public void info(String message, Object... args) {
        android.util.Log.i(tag, format(message, args));
    }

    public void warning(String message, Object... args) {
        android.util.Log.w(tag, format(message, args));
    }

    public void error(String message, Object... args) {
        android.util.Log.e(tag, format(message, args));
    }

    /**
     * Passing the throwable makes the platform log its stack trace; the message line is its
     * toString, or "null".
     */
    public void error(Throwable t) {
        android.util.Log.e(tag, String.valueOf(t), t);
    }
}
