/*
 * Events are made with create, filled through chained set calls and then submitted. submit appends
 * the event to the shared submitted list, trims that list to the latest hundred and writes one
 * usage log line with category, action and data.
 */
package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import flipboard.util.Log;

/** An analytics event: an action in a category with its data; submit() records and logs it. */
public class UsageEvent {
    public enum EventAction { enter, exit, click, display, activated, tap_logo, share, compose, create }

    public enum EventCategory { general, alert, firstlaunch, item, section, social, toc }

    public enum CommonEventData { type, success, display_style, section_id, nav_from, method, partner_id, view_count, number_items }

    public enum MethodEventData { unknown, new_user, existing_user, cover, anonymous_user }

    public enum EventDataType { add_another_magazine, create_account }

    /** The latest submitted events, newest last. */
    public static final List<UsageEvent> submitted = Collections.synchronizedList(new ArrayList<>());
    private static final Log log = Log.getLog("usage");

    public final EventAction action;
    public final EventCategory category;
    /** Values by data name; enums are kept by name. */
    public final Map<String, Object> data = new LinkedHashMap<>();

    private UsageEvent(EventAction action, EventCategory category) {
        this.action = action;
        this.category = category;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action, category);
    }

    public UsageEvent set(CommonEventData key, Object value) {
        // Enums are stored by name, so set(method, MethodEventData.cover) keeps the string
        // "cover". Setting a key again replaces its value but keeps its first position in the
        // LinkedHashMap.
        data.put(key.name(), value instanceof Enum ? ((Enum<?>) value).name() : value);
        return this;
    }

    public void submit() {
        submitted.add(this);
        // Removing index 0 drops the oldest entry, so a 101st entry pushes out the first.
        if (submitted.size() > 100) {
            submitted.remove(0);
        }
        log.info("%s %s %s", category, action, data);
    }
}
