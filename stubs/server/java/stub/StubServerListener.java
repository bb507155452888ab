package stub;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** surefire <properties><property>listener</property>: starts the stand-in before the first test. */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
    }
}
