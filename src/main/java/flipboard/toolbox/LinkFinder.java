package flipboard.toolbox;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the web links in a text. */
public class LinkFinder {
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"]*[^\\s<>\".,;:!?)\\]']", Pattern.CASE_INSENSITIVE);

    /** The links at least minLength long, in the order they appear, each once. */
    public static Set<String> findUrls(String text, int minLength) {
        Set<String> urls = new LinkedHashSet<>();
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            if (matcher.group().length() >= minLength) {
                urls.add(matcher.group());
            }
        }
        return urls;
    }
}
