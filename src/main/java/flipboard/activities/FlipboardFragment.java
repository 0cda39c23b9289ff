package flipboard.activities;

import android.support.v4.app.Fragment;

/** The app's base fragment, hosted by a FlipboardActivity. */
public class FlipboardFragment extends Fragment {
    /** The host screen; null once detached. */
    public FlipboardActivity getFlipboardActivity() {
        return (FlipboardActivity) getActivity();
    }
}
