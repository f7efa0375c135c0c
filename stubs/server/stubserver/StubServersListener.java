// Starts the stand-ins for the back-end server and the site devices (StubServers) once per test
// JVM, before the first test runs (surefire's "listener" property).
package stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServersListener extends RunListener
{
	@Override
	public void testRunStarted(Description description)
	{
		StubServers.start();
	}
}
