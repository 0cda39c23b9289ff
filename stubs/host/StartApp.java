/*
 * The app's start under Robolectric (the host, as no device is used): starts the server stand-in
 * on loopback, points the settings at it, launches LaunchActivity as the launcher does, follows
 * the screen it opens and prints what that screen shows; writes target/start-app.png of it.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import flapserver.FlapServer;
import flipboard.activities.LaunchActivity;
import flipboard.service.ConfigProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        FlapServer server = new FlapServer().start(0);
        ConfigProvider.getSettings().FlapBaseURL = server.url();
        try {
            Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // This is the intent that LaunchActivity started; if it started none, this is null and
            // the next line throws.
            Intent next = shadowOf(launch).getNextStartedActivity();
            System.out.println("LaunchActivity opened " + next.getComponent().getShortClassName());
            // The target screen is built from the class named in that intent, with the intent
            // itself; asSubclass fails at once if the class is no Activity.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            View root = screen.getWindow().getDecorView();
            System.out.println("It shows:");
            print(root);
            // The decor view is drawn at its laid-out size, which needs the native graphics mode
            // set on the class; a width or height of 0 makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
                // PNG is lossless, so Android ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/start-app.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        } finally {
            // The server is stopped even when launching or writing the image fails.
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first, printing each visible TextView that has text, with its line
     * breaks joined by " / ". A view that is not VISIBLE is skipped with its whole subtree, even
     * if its children are visible.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
