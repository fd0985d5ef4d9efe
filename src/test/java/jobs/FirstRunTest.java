package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvolia.core.SharedContext;
import com.solvolia.ui.ShowsEpisodesDetail;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4: app start, Welcome, Registration, Getting started. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void registrationGivesTheAppAUserAndOpensTheMainScreen() {
        assertEquals(ShowsEpisodesDetail.class, host.register("viewer@example.com").getClass());
        int userID = SharedContext.GetInstance().GetUser().UserID;
        assertTrue(userID > 1000);
        assertTrue(host.pvr.subscriber(userID) != null);
    }
}
