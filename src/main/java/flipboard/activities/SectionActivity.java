package flipboard.activities;

import android.os.Bundle;
import android.widget.TextView;

import flipboard.service.Section;

/** Shows one of the user's sections (extra "section_id"): its title. */
public class SectionActivity extends FlipboardActivity {
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = new TextView(this);
        setContentView(titleView);
        reload();
    }

    /** Reads the section from the user again and shows it. */
    public void reload() {
        Section section = flipboardManager.getUser().getSectionById(getIntent().getStringExtra("section_id"));
        titleView.setText(section != null ? section.getTitle() : "");
    }
}
