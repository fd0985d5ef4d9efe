package host;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test on a phone that the host runs: a new install, or a registered one through {@link #registered()}. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void closeHost() throws Exception {
        host.close();
    }

    /** Registers through the app and closes the service's pending message page; returns the main screen. */
    protected Activity registered() {
        host.register(getClass().getSimpleName().toLowerCase() + "@example.com");
        return host.back();
    }
}
