/*
 * Both create overloads set method to the service, and set section_id to the section's remote id
 * when a section is given. The FeedItem overload calls the String one with no link, then puts the
 * item's id in type where the other overload would put the link.
 */
package flipboard.usage;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

/** Usage events for shares, posts and boards, filled with what they are about. */
public class UsageHelper {
    public static UsageEvent create(EventCategory category, EventAction action, Section section, FeedItem item, String service) {
        UsageEvent event = create(category, action, section, (String) null, service);
        // With no item, type stays unset, because the delegated call received a null link.
        if (item != null) {
            event.set(CommonEventData.type, item.id);
        }
        return event;
    }

    public static UsageEvent create(EventCategory category, EventAction action, Section section, String link, String service) {
        // method is set even when service is null, which stores a null value.
        UsageEvent event = UsageEvent.create(action, category).set(CommonEventData.method, service);
        if (section != null) {
            event.set(CommonEventData.section_id, section.tocSection.remoteid);
        }
        if (link != null) {
            event.set(CommonEventData.type, link);
        }
        return event;
    }

    public static UsageEvent boardEvent(EventAction action) {
        return UsageEvent.create(action, EventCategory.section).set(CommonEventData.type, "board");
    }
}
