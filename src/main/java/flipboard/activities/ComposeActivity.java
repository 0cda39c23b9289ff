package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import flipboard.app.R;
import flipboard.gui.dialog.DialogBuilder;
import flipboard.gui.dialog.DialogListenerAdapter;

/** The compose screen: hosts ComposeFragment, whose arguments are this intent's extras (also a share from another app). */
public class ComposeActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ComposeFragment fragment = new ComposeFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /** Asks before the text is cleared; runs onConfirm only if the user agrees. */
    public void confirmClear(Runnable onConfirm) {
        DialogBuilder dialog = new DialogBuilder();
        dialog.setMessage(R.string.compose_clear_confirm);
        dialog.setPositiveButton(R.string.compose_clear);
        dialog.setNegativeButton(R.string.cancel_button);
        dialog.setListener(new DialogListenerAdapter() {
            @Override
            public void onPositiveButton(DialogFragment fragment) {
                onConfirm.run();
            }
        });
        dialog.show(this, "clear");
    }
}
