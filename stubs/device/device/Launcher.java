/* The start: the phone, the API server stand-in and the app, run from the splash. */
package device;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (run by {@code stubs/start}, not by {@code mvn test}: its name matches none of
 * Surefire's default patterns). Starts the API server stand-in, then the app on the
 * {@link Phone} from its splash as a fresh install, and follows the screens the app opens by
 * itself, printing each, until the screen stays the same for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** How long a screen must stay the same to end the run. */
    private static final long STILL_MS = 5_000;
    /** The longest run. */
    private static final long MAX_MS = 90_000;

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(ApiServer.configuredPort());
        try {
            Phone phone = Phone.start();
            long begin = System.currentTimeMillis();
            long since = begin;
            String screen = phone.screen();
            while (System.currentTimeMillis() - since < STILL_MS && System.currentTimeMillis() - begin < MAX_MS) {
                phone.pump(250);
                if (!phone.screen().equals(screen)) {
                    screen = phone.screen();
                    since = System.currentTimeMillis();
                }
            }
            System.out.println("== the screen stayed the same; end of the start");
        } finally {
            server.stop();
        }
    }
}
