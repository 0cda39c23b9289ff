package flipboard.util;

import android.app.Activity;
import android.content.Intent;

import flipboard.activities.MainActivity;
import flipboard.io.SectionStore;
import flipboard.model.FirstRunSection;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.rx.SubscriberAdapter;

/** Opens the app's screens. */
public class Navigator {
    /**
     * Opens the main screen with the user as stored now (a sign-in made at first launch included);
     * the categories picked at first launch become the user's sections on the way.
     */
    public static void openMain(Activity activity) {
        FlipboardManager manager = FlipboardManager.getInstance();
        manager.resetState();
        for (FirstRunSection picked : manager.selectedSections) {
            SectionStore.INSTANCE.addSection(new Section(picked.remoteid, "topic", picked.title, "flipboard", null, false), "firstlaunch").subscribe(new SubscriberAdapter<>());
        }
        manager.selectedSections.clear();
        activity.startActivity(new Intent(activity, MainActivity.class));
    }
}
