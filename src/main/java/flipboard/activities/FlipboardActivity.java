package flipboard.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.dialog.DialogBuilder;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppStateHelper;
import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The app's base screen: holds the manager and the preference store, keeps one "active" flag
 * (resumed), posts its lifecycle to AppStateHelper and routes results to per-request callbacks.
 */
public class FlipboardActivity extends AppCompatActivity {
    /** Receives the result of startActivityForResult(Intent, int, ActivityResultCallback). */
    public abstract static class ActivityResultCallback {
        public abstract void onActivityResult(int resultCode, Intent data);
    }

    /** Called for each live activity of a class (forEachActivity). */
    public interface ActivityCallback<T> {
        void call(T activity);
    }

    /** A spinner over the screen while a stream runs; cancelling a cancelable one ends the stream. */
    public class LoadingIndicator {
        public boolean cancelable;

        public <T> Observable.Transformer<T, T> transformer() {
            return stream -> Observable.defer(() -> {
                PublishSubject<Void> cancelled = PublishSubject.create();
                ProgressDialog dialog = ProgressDialog.show(FlipboardActivity.this, null, getString(R.string.loading), true, cancelable, d -> cancelled.onNext(null));
                return stream.takeUntil(cancelled).doOnUnsubscribe(() -> dismissSafely(dialog));
            });
        }
    }

    private static final List<FlipboardActivity> liveActivities = new ArrayList<>();

    public final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    public final SharedPreferences prefs = FlipboardManager.getSharedPrefs();
    /** True while resumed. */
    public boolean isActive;
    /** Cleared by the first-launch screens. */
    public boolean skipSplash = true;
    /** The layout that shows sheets over the screen, on screens that have one (MainActivity). */
    public BottomSheetLayout bottomSheetLayout;
    private final SparseArray<ActivityResultCallback> resultCallbacks = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveActivities.add(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppStateHelper.post(new AppStateHelper.Event.ActivityCreated(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        flipboardManager.currentActivity = this;
        AppStateHelper.post(new AppStateHelper.Event.ActivityResumed(this));
    }

    @Override
    protected void onPause() {
        isActive = false;
        if (flipboardManager.currentActivity == this) {
            flipboardManager.currentActivity = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        liveActivities.remove(this);
        AppStateHelper.post(new AppStateHelper.Event.ActivityDestroyed(this));
        super.onDestroy();
    }

    public LoadingIndicator createLoadingIndicator() {
        return new LoadingIndicator();
    }

    public void setFlipView(View flipView) {
    }

    public boolean isActive() {
        return isActive;
    }

    /** The page name usage events report for this screen. */
    public String getPageName() {
        return getClass().getSimpleName();
    }

    public void dismissSafely(DialogInterface dialog) {
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
            // already gone with its window
        }
    }

    /** Closes without the default exit animation. */
    public void finishTransition() {
        overridePendingTransition(0, 0);
    }

    public void startActivityForResult(Intent intent, int requestCode, ActivityResultCallback callback) {
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data);
        }
    }

    public static DialogBuilder createDialog(int title, int message) {
        DialogBuilder dialog = new DialogBuilder();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.ok_button);
        return dialog;
    }

    public static <T extends FlipboardActivity> void forEachActivity(Class<T> type, ActivityCallback<T> callback) {
        for (FlipboardActivity activity : new ArrayList<>(liveActivities)) {
            if (type.isInstance(activity)) {
                callback.call(type.cast(activity));
            }
        }
    }
}
