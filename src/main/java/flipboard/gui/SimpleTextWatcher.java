package flipboard.gui;

import android.text.Editable;
import android.text.TextWatcher;

/** A TextWatcher that does nothing unless a subclass overrides it. */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
