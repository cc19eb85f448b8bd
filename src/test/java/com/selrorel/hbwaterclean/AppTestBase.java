/*
 * JUnit base class for the tests, run by Robolectric. Subclasses drive activities through its
 * helpers. click runs the main looper after each click. waitFor polls while worker threads do
 * network work. pref reads and writes the app's shared preferences. next consumes the intents an
 * activity started.
 */
package com.selrorel.hbwaterclean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.utils.FileUtils;

import host.PlatformServer;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in for each test and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected PlatformServer server;

	@Before
	public void startServer() throws Exception {
		server = PlatformServer.start(0);
		// These are static fields, so each test resets them here; otherwise they would keep the
		// previous test's server port and folder.
		HttpUri.Root = server.root();
		HttpUri.Uri = HttpUri.Root + "/public0240";
		FileUtils.FilePath = tmp.getRoot().getPath() + "/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background tasks use real threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds with 20 ms sleeps give about ten seconds. The looper is idled every
		// round so that results posted from worker threads get to run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// One last check after the loop lets a condition that turned true during the final sleep
		// still pass.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A GET on the server stand-in, path under its root. */
	protected byte[] get(String path) {
		try {
			// Any failure, including a stopped server, becomes an AssertionError, so the test
			// fails at this call.
			return new URL(server.root() + path).openStream().readAllBytes();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static void pref(String key, String value) {
		SharedPreferencesUtils.saveString(RuntimeEnvironment.getApplication(), key, value);
	}

	protected static String pref(String key) {
		// A missing key gives null rather than an empty string, which tests use to assert that
		// nothing was saved.
		return SharedPreferencesUtils.getString(RuntimeEnvironment.getApplication(), key, null);
	}

	/** The profile a successful login leaves in preferences. */
	protected static void loggedIn(String userCode) {
		// Only usercode is written; tests add other keys with pref as they need them.
		pref("usercode", userCode);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		// Idling after the click runs any work the click posted to the main thread before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent next(Activity a) {
		// Each call removes one intent from the shadow's queue, so calling twice returns different
		// intents.
		return shadowOf(a).getNextStartedActivity();
	}
}
