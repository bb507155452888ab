package stub;

import java.net.URLConnection;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * surefire <properties><property>listener</property>: starts the stand-in server before the first test, and
 * makes URLConnection.getContent() answer with the response stream, as Android's does (a desktop JVM would
 * decode images into java.awt sources).
 */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
        URLConnection.setContentHandlerFactory(mimeType -> new java.net.ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws java.io.IOException {
                return connection.getInputStream();
            }
        });
    }
}
