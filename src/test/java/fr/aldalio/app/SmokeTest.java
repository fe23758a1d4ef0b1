package fr.aldalio.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.aldalio.app.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        TestServer.ensureStarted();
        Host host = new Host().launch();
        System.out.println(host.describe());
    }
}
