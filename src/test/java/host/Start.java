package host;

import static org.junit.Assert.assertEquals;

import com.solvolia.ui.Welcome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (the README's start command): the host creates the app from its manifest, opens
 * the launcher activity and runs what the app starts, printing each screen. A new install ends on
 * the Welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;

    @Test
    public void newInstallEndsOnWelcome() throws Exception {
        host = new Host();
        assertEquals(Welcome.class, host.launch().getClass());
    }

    @After
    public void close() throws Exception {
        host.close();
    }
}
