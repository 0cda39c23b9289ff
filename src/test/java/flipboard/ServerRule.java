package flipboard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import flapserver.FlapServer;
import flipboard.service.ConfigProvider;
import flipboard.service.FlipboardManager;

/**
 * Starts the server stand-in on loopback and points the app's base-URL setting at it. The one
 * preference store outlives a test's Application, so it starts empty and the user is read again.
 */
public class ServerRule extends ExternalResource {
    public FlapServer server;

    @Override
    protected void before() throws Throwable {
        server = new FlapServer().start(0);
        ConfigProvider.getSettings().FlapBaseURL = server.url();
        FlipboardManager.getSharedPrefs().edit().clear().commit();
        FlipboardManager.getInstance().reloadUser();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (server calls run on io threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
