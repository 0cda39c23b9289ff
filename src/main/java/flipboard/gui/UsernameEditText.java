package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The username field: after each change it checks the name (1 to 30 letters, digits or
 * underscores), sets valid and tells onStateChanged.
 */
public class UsernameEditText extends FLEditText {
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,30}");

    public boolean valid;
    private Function0<Unit> onStateChanged;

    public UsernameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                check();
            }
        });
    }

    /** Also reports the state of the text already set. */
    public void setOnStateChanged(Function0<Unit> onStateChanged) {
        this.onStateChanged = onStateChanged;
        check();
    }

    private void check() {
        valid = USERNAME.matcher(getText()).matches();
        if (onStateChanged != null) {
            onStateChanged.invoke();
        }
    }
}
