package flipboard.service;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.SectionActivity;

/** After a service sign-in, an open section screen shows its section again. */
public class ReloginSectionCallback implements FlipboardActivity.ActivityCallback<SectionActivity> {
    @Override
    public void call(SectionActivity activity) {
        activity.reload();
    }
}
