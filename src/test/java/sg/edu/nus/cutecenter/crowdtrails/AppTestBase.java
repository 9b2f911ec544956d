/*
 * Base class for the Robolectric tests. Before each test it starts TrailServer on port 8080 and
 * stops it afterwards, and it gives subclasses logIn and a looper-pumping waitFor.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.Callable;

import sg.edu.nus.cutecenter.crowdtrails.utils.SessionManager;
import trailserver.TrailServer;

/**
 * Starts the server stand-in for each test and waits for Volley's answers on the main looper.
 */
public abstract class AppTestBase {

	protected TrailServer server;

	@Before
	public void startServer() throws Exception {
		server = TrailServer.start(8080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stores a session for the seed user, as LoginActivity does after a log-in. */
	protected void logIn(String email) throws Exception {
		// The token and the usId come from the server, and the id is stored as a string.
		new SessionManager(ApplicationStatus.getAppContext()).createLoginSession(server.login(email),
				String.valueOf(server.user(email).getInt("usId")));
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 10000 ms. Each round runs queued main-looper work, then tests the
		// condition, then sleeps 20 ms. An exception from the condition propagates at once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds on the last
			// round still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
