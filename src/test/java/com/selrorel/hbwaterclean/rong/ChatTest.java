package com.selrorel.hbwaterclean.rong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrorel.hbwaterclean.AppTestBase;
import com.selrorel.hbwaterclean.HomeActivity;
import com.selrorel.hbwaterclean.R;
import com.tencent.map.geolocation.TencentLocationManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.UserInfo;

import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ChatTest extends AppTestBase {
	/**
	 * The Robolectric application: open() queries its package manager, the location test uses it
	 * as the context, and the first test expects App.getInstance() to return this same object.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** Resolves a chat URI through the manifest and opens the screen it names. */
	Activity open(Intent i) throws Exception {
		List<ResolveInfo> r = app.getPackageManager().queryIntentActivities(i, 0);
		// Exactly one activity must match, so a URI that no intent filter takes, or that two
		// filters take, fails here instead of opening some screen.
		assertEquals(1, r.size());
		// The class comes from the manifest match rather than being named by the test, and the
		// same intent is passed on so the screen can read the URI's query.
		return start(Class.forName(r.get(0).activityInfo.name).asSubclass(Activity.class), i);
	}

	static Intent view(String path) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.selrorel.hbwaterclean/conversation/" + path));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startUpRegistersTheProviders() {
		assertSame(app, App.getInstance());
		assertTrue(RongIM.userInfoProvider != null && RongIM.locationProvider != null);
	}

	@Test
	public void userInfoComesFromTheServer() throws Exception {
		UserInfo u = RongIM.userInfoProvider.getUserInfo("U002");
		// The expected portrait is server.root() plus an uploads/headpic path, so the provider
		// must turn the stored path into an absolute URI on the test server; id, name and URI are
		// joined into one string so a mismatch shows all three.
		assertEquals("U002 李四 " + server.root() + "/uploads/headpic/U002.png", u.getUserId() + " " + u.getName() + " " + u.getPortraitUri());
		// Downloading the portrait checks that the URI really serves a file, not only that the
		// string matches.
		assertTrue(new URL(u.getPortraitUri().toString()).openStream().readAllBytes().length > 0);
		// U001 expects a .jpeg file named differently from its id, so the portrait name must come
		// from the user's record, not from the id.
		assertEquals(server.root() + "/uploads/headpic/123456789.jpeg", RongIM.userInfoProvider.getUserInfo("U001").getPortraitUri().toString());
		// An unknown id must give null, not an exception.
		assertNull(RongIM.userInfoProvider.getUserInfo("U999"));
		// With the server stopped, a known id must also give null, so a failed request is reported
		// as no user; later steps in this test cannot use the server.
		server.stop();
		assertNull(RongIM.userInfoProvider.getUserInfo("U002"));
	}

	@Test
	public void conversationScreen() throws Exception {
		// The title is percent-encoded so the Chinese name survives the URI and the screen must
		// decode it.
		Activity a = open(view("private?targetId=U002&title=" + Uri.encode("李四")));
		assertTrue(a instanceof ConversationActivity);
		assertEquals("李四", text(a, R.id.title));
		// A long press on another user's portrait must report itself handled by returning true,
		// and the intent read with next(a) must point at U003.
		assertTrue(RongIM.conversationBehaviorListener.onUserPortraitLongClick(a, ConversationType.PRIVATE, new UserInfo("U003", "王五", null)));
		Intent n = next(a);
		assertEquals("U003", n.getData().getQueryParameter("targetId"));
		// That intent is routed through open() as well, and its screen must show 陌生人 (stranger)
		// rather than the name given in the UserInfo.
		assertEquals("陌生人", text(open(n), R.id.title));
		click(a.getWindow().getDecorView(), R.id.back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void systemScreen() throws Exception {
		Activity a = open(view("system?targetId=sys&title=x"));
		assertTrue(a instanceof SystemActivity);
		// The system screen is checked by position: the first child of the content layout's root
		// must show 系统消息 whatever title the URI carries (x here).
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("系统消息", ((TextView) root.getChildAt(0)).getText().toString());
	}

	@Test
	public void locationGoesToTheCallback() throws Exception {
		// A one-element array lets the anonymous callback store the result for the assertions
		// below.
		String[] got = new String[1];
		RongIM.LocationProvider.LocationCallback cb = new RongIM.LocationProvider.LocationCallback() {
			public void onSuccess(double lat, double lon, String addr) {
				got[0] = lat + "," + lon + "," + addr;
			}

			public void onFailure(String msg) {
				got[0] = "fail " + msg;
			}
		};
		RongIM.locationProvider.onStartLocation(app, cb);
		// The provider must start an activity; the intent it started is taken from the shadow
		// application and used to start SOSOLocationActivity.
		Intent i = shadowOf(app).getNextStartedActivity();
		SOSOLocationActivity a = start(SOSOLocationActivity.class, i);
		Address ad = new Address(Locale.CHINA);
		ad.setAddressLine(0, "北京市海淀区");
		// The reverse-geocode result is set before any location arrives, so this address line is
		// the one the callback must receive.
		shadowOf(TencentLocationManager.getInstance(a).geocoder).setFromLocation(List.of(ad));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(39.5);
		l.setLongitude(116.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper runs the queued location delivery before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		// onSuccess joins the values with commas, so the doubles 39.5 and 116.25 print as written.
		assertEquals("39.5,116.25,北京市海淀区", got[0]);
		assertTrue(a.isFinishing());
		// A second request checks the failure path: onLocationChanged is called directly with no
		// location, code 1 and a reason, and the reason must reach onFailure unchanged.
		RongIM.locationProvider.onStartLocation(app, cb);
		start(SOSOLocationActivity.class, shadowOf(app).getNextStartedActivity()).onLocationChanged(null, 1, "无信号");
		assertEquals("fail 无信号", got[0]);
	}

	@Test
	public void homeConnectsWithTheSavedToken() {
		// The logged-in user and the saved token are set before HomeActivity starts, so its
		// start-up finds them.
		loggedIn("U001");
		pref("token", "t1");
		start(HomeActivity.class, new Intent());
		assertTrue(RongIM.connectionStatusListener instanceof MyConnectionStatusListener);
		assertEquals("t1", RongIM.token);
		// A successful connection is detected only by the log line 连接成功 under the tag Tag.
		assertTrue(ShadowLog.getLogsForTag("Tag").stream().anyMatch(e -> e.msg.equals("连接成功")));
	}
}
