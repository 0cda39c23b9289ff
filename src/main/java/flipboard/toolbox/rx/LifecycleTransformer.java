/*
 * forActivity's transformer, applied with compose, completes the stream at the first
 * ActivityDestroyed posted for that same activity instance; events for other activities pass by.
 */
package flipboard.toolbox.rx;

import android.app.Activity;

import flipboard.toolbox.AppStateHelper;
import rx.Observable;

/** Ends a stream when the given activity is destroyed. */
public class LifecycleTransformer {
    public static <T> Observable.Transformer<T, T> forActivity(Activity activity) {
        return stream -> stream.takeUntil(AppStateHelper.getEvents()
                .filter(event -> event instanceof AppStateHelper.Event.ActivityDestroyed && event.activity == activity));
    }
}
