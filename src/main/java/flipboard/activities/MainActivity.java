package flipboard.activities;

/** The main screen: the home carousel. */
public class MainActivity extends FlipboardActivity {
}
