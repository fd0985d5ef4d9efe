package host;

import static org.junit.Assert.assertEquals;

import com.solvolia.ui.Welcome;

import org.junit.Test;

/**
 * The app's start (the README's start command): the host creates the app from its manifest, opens
 * the launcher activity and runs what the app starts, printing each screen. A new install ends on
 * the Welcome screen.
 */
public class Start extends PhoneTest {

    @Test
    public void newInstallEndsOnWelcome() {
        assertEquals(Welcome.class, host.launch().getClass());
    }
}
