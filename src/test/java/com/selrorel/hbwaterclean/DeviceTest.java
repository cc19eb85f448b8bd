/*
 * Robolectric tests of the device list and the device detail screen against the local
 * PlatformServer. open writes usercode and builds DetailActivity with a device code, name and
 * master user code. It keeps the controller in c so that close, also run after each test, destroys
 * the screen before another is built. t reads a view's text, and art reads the drawable resource a
 * view's background came from. feed hands a findDevice body straight to the screen's
 * FindDeviceTask.
 */
package com.selrorel.hbwaterclean;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends AppTestBase {
	private ActivityController<DetailActivity> c;

	private DetailActivity open(String user, String code, String master) {
		// Destroys any earlier screen first, so one test can open several in turn.
		close();
		loggedIn(user);
		c = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("DeviceCode", code)
				.putExtra("DeviceName", "净水器").putExtra("masterUserCode", master)).setup();
		return c.get();
	}

	@After
	public void close() {
		if (c != null) c.destroy();
		c = null;
	}

	private String t(int id) {
		return ((TextView) c.get().findViewById(id)).getText().toString();
	}

	private int art(int id) {
		// Gives the id of the drawable resource the background was created from, such as
		// R.drawable.on or R.drawable.off.
		return shadowOf(c.get().findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void deviceListOpensTheDeviceScreen() throws Exception {
		loggedIn("U002");
		HomeActivity h = start(HomeActivity.class, new Intent());
		ListView lv = h.findViewById(R.id.lv_device);
		// U002 lists one device, D001, whose master is U001. The item click must pass the code,
		// name and master as extras.
		waitFor(() -> lv.getCount() == 1);
		shadowOf(lv).performItemClick(0);
		Intent i = next(h);
		assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("D001", i.getStringExtra("DeviceCode"));
		assertEquals("客厅净水器", i.getStringExtra("DeviceName"));
		assertEquals("U001", i.getStringExtra("masterUserCode"));
	}

	@Test
	public void deviceScreenShowsTheStatus() throws Exception {
		open("U002", "D001", "U001");
		// tds shows outTDS as three spaced digits, so a value of 45 reads "0 4 5".
		waitFor(() -> t(R.id.tds).equals("0 4 5"));
		assertEquals("水质还不错哟~", t(R.id.shuizhi));
		assertEquals("公共:300", t(R.id.tv_out));
		assertEquals("私家用水总计120L", t(R.id.tv_totalwater));
		assertEquals("设备正常工作", t(R.id.tv_model));
		assertEquals("90%|80%|70%|60%|50%", t(R.id.l1) + "|" + t(R.id.l2) + "|" + t(R.id.l3) + "|" + t(R.id.l4) + "|" + t(R.id.l5));
		assertEquals(R.drawable.on, art(R.id.waterOn));
	}

	@Test
	public void masterTurnsTheWaterOffAndOnWhenTheServerAgrees() throws Exception {
		// Only the master may toggle; here U001 opens D001, whose master is U001.
		DetailActivity a = open("U001", "D001", "U001");
		waitFor(() -> t(R.id.tv_model).equals("设备正常工作"));
		click(a.getWindow().getDecorView(), R.id.waterOn);
		waitFor(() -> t(R.id.tv_model).equals("设备关闭"));
		// The timer is stopped before the loop, so the image checked reflects the clicks alone.
		a.stopTimer();
		// Each click flips the switch; after the first click turned it off, the images alternate
		// on, then off.
		for (int d : new int[] { R.drawable.on, R.drawable.off }) {
			click(a.getWindow().getDecorView(), R.id.waterOn);
			waitFor(() -> art(R.id.waterOn) == d);
		}
	}

	@Test
	public void othersAreRefused() throws Exception {
		DetailActivity a = open("U002", "D001", "U001");
		waitFor(() -> t(R.id.tv_model).equals("设备正常工作"));
		click(a.getWindow().getDecorView(), R.id.waterOn);
		// A user who is not the master gets a CustomDialog whose title carries the refusal.
		assertEquals("权限不足", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText());
	}

	@Test
	public void demoDeviceIsListedForItsUserAndTogglesOnlyOnTheScreen() throws Exception {
		LoginActivity l = start(LoginActivity.class, new Intent());
		type(l, R.id.et_nickname, "13800000001");
		type(l, R.id.et_password, "123456");
		click(l.getWindow().getDecorView(), R.id.btn_login);
		waitFor(() -> l.isFinishing());
		HomeActivity h = start(HomeActivity.class, next(l));
		ListView lv = h.findViewById(R.id.lv_device);
		// After login as 13800000001 three devices are listed. Index 2 is the one checked below on
		// the server as deviceCode selrorel.
		waitFor(() -> lv.getCount() == 3);
		shadowOf(lv).performItemClick(2);
		c = Robolectric.buildActivity(DetailActivity.class, next(h)).setup();
		// These values are asserted right after setup, without waiting, so this device's status
		// needs no server reply.
		assertEquals("0 1 0 公共:300 设备正常运行 100% 100%", t(R.id.tds) + " " + t(R.id.tv_out) + " " + t(R.id.tv_statues) + " " + t(R.id.l1) + " " + t(R.id.l5));
		for (int d : new int[] { R.drawable.on, R.drawable.off }) {
			click(c.get().getWindow().getDecorView(), R.id.waterOn);
			assertEquals(d, art(R.id.waterOn));
		}
		// After the toggles the server's record still has work 0, so the clicks changed only the
		// screen.
		String state = new String(get("/public0240/findDevice.action?userCode=U001&deviceCode=selrorel"), UTF_8);
		assertTrue(state.contains("\"work\":\"0\""));
	}

	@Test
	public void settingsMenuShowsTheCodeAndASecondTapClosesIt() throws Exception {
		DetailActivity a = open("U002", "D001", "U001");
		click(a.getWindow().getDecorView(), R.id.setting);
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		assertEquals("设备编号:D001", ((TextView) p.getContentView().findViewById(R.id.tv_device_code)).getText());
		// the popup is focusable, so it takes the next tap on the icon outside it
		assertTrue(p.isFocusable());
		// A down event at (-1,-1) lies outside the popup's content, and a focusable popup
		// dismisses itself on it.
		p.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
		assertFalse(p.isShowing());
	}

	@Test
	public void drawerSwapsTheHandleAndHidesTheSwitch() throws Exception {
		DetailActivity a = open("U001", "selrorel", "U001");
		View sw = a.findViewById(R.id.rl_on_off);
		click(a.getWindow().getDecorView(), R.id.handle);
		// Advancing the clock two seconds lets the drawer animation finish before the handle and
		// the switch are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.down, art(R.id.handle));
		assertEquals(View.GONE, sw.getVisibility());
		click(a.getWindow().getDecorView(), R.id.handle);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.up, art(R.id.handle));
		assertEquals(View.VISIBLE, sw.getVisibility());
	}

	@Test
	public void uninitialisedDeviceAndServerErrorsShow() throws Exception {
		// U001 owns D002, which shows the uninitialised text. U002 asking for D002 gets the
		// does-not-exist toast. With the server stopped, the home screen's list request shows the
		// network toast.
		open("U001", "D002", "U001");
		waitFor(() -> t(R.id.shuizhi).equals("未初始化~"));
		open("U002", "D002", "U001");
		waitFor(() -> "设备不存在".equals(ShadowToast.getTextOfLatestToast()));
		close();
		server.stop();
		start(HomeActivity.class, new Intent());
		waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nonJsonRepliesShowAsFailures() throws Exception {
		// Marking both actions down makes the first status request and the later switch request
		// fail the same way.
		server.down.add("findDevice");
		server.down.add("setDeviceControl");
		DetailActivity a = open("U001", "D001", "U001");
		waitFor(() -> "请求出错".equals(ShadowToast.getTextOfLatestToast()));
		a.stopTimer();
		// Reset so that the second wait can only match a toast from the switch click.
		ShadowToast.reset();
		click(a.getWindow().getDecorView(), R.id.waterOn);
		waitFor(() -> "请求出错".equals(ShadowToast.getTextOfLatestToast()));
	}

	// a findDevice body fed to the screen's own status task
	private String feed(String outTDS, String lws) {
		String[] s = lws.split(" ");
		c.get().new FindDeviceTask().onPostExecute(String.format("{success:'true',data:{inTDS:1,outTDS:%s,line:'%s',work:'%s',"
				+ "status:'%s',totalWater:0,userMode:'A',nextUserMode:'A',lxData:[1,2,3,4,5]}}", outTDS, s[0], s[1], s[2]));
		// The mode and status texts are joined with no separator; any space between them comes
		// from the displayed text.
		return t(R.id.tds) + "|" + t(R.id.shuizhi) + "|" + t(R.id.tv_model) + t(R.id.tv_statues);
	}

	@Test
	public void statusWordsFollowTheReport() throws Exception {
		open("U001", "selrorel", "U001");
		assertEquals("0 2 9|水质超棒哒~|设备正常工作", feed("29", "1 0 0"));
		assertEquals("0 3 0|水质还不错哟~|异常工作 设备漏水", feed("30", "1 1 1"));
		assertEquals("1 0 0|水质状态不太好哦~|异常工作 设备缺水", feed("100", "1 1 2"));
		assertEquals("0 0 7|水质超棒哒~|设备关闭 滤芯寿命到期", feed("7", "1 2 3"));
		assertEquals(R.drawable.off, art(R.id.waterOn));
		assertEquals("0 9 9|水质还不错哟~|设备离线", feed("99", "0 0 0"));
	}
}
