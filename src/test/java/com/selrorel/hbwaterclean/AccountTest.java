/*
 * Robolectric tests of sign-in, registration, password reset, the update prompt and forced logout.
 * They drive the real activities against the local PlatformServer that AppTestBase starts. launch
 * opens LoginActivity through the launcher intent and stores it in a, replacing the previous one.
 * login returns either the next screen's class name or the error dialog's title, so each check
 * compares one string. sms reads the verification code back from log entries under the HttpSender
 * tag.
 */
package com.selrorel.hbwaterclean;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pgyersdk.update.PgyUpdateManager;
import com.selrorel.hbwaterclean.utils.Constans;
import com.tencent.map.geolocation.TencentLocationManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	static final String HOME = HomeActivity.class.getName();
	LoginActivity a;

	LoginActivity launch() {
		Context c = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
		// Asserts that LoginActivity is the first activity resolved for the launcher intent, so
		// changing the entry screen fails here.
		assertEquals(LoginActivity.class.getName(), c.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
		return a = start(LoginActivity.class, main);
	}

	static View root(Activity x) {
		return x.getWindow().getDecorView();
	}

	static String text(Activity x, int id) {
		return ((TextView) x.findViewById(id)).getText().toString();
	}

	/** Home's class name on success, else the dialog's error. */
	String login(String phone, String pwd, boolean remember) throws Exception {
		// Every call starts a fresh LoginActivity, so any remembered phone and password are loaded
		// before the fields are overwritten.
		launch();
		type(a, R.id.et_nickname, phone);
		type(a, R.id.et_password, pwd);
		// A click toggles the checkbox, so it is clicked only when its state differs from the one
		// wanted. A remembered login can leave the box checked at launch.
		if (((CheckBox) a.findViewById(R.id.cb_remember)).isChecked() != remember) click(root(a), R.id.cb_remember);
		click(root(a), R.id.btn_login);
		// The latest dialog after the login click is the SweetAlertDialog whose type turns to
		// ERROR_TYPE on failure.
		SweetAlertDialog d = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> a.isFinishing() || d.getAlerType() == SweetAlertDialog.ERROR_TYPE);
		// A finishing activity means success, and the started intent names the next screen;
		// otherwise the dialog title holds the error.
		return a.isFinishing() ? next(a).getComponent().getClassName() : d.getTitleText();
	}

	/** The code the button sends to phone by SMS. */
	static String sms(Activity x, int button, String phone) throws Exception {
		// Counting the entries first lets the wait, and the match at index n, look only at the
		// entry this click adds.
		int n = ShadowLog.getLogsForTag("HttpSender").size();
		click(root(x), button);
		waitFor(() -> ShadowLog.getLogsForTag("HttpSender").size() > n);
		// Group 1 captures the four digits that follow the phone, a colon and the code marker
		// text, ending at a full-width comma.
		Matcher m = Pattern.compile(phone + ":.*验证码是(\\d{4})，").matcher(ShadowLog.getLogsForTag("HttpSender").get(n).msg);
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void loginOpensHomeAndDownloadsTheAvatar() throws Exception {
		assertEquals(HOME, login("13800000002", "654321", false));
		assertEquals("U002", pref("usercode"));
		assertEquals("50", pref("CRYSTAL"));
		// Login stores the avatar under the user code plus .png in FileUtils.FilePath, which
		// AppTestBase points at tmp.
		File f = new File(tmp.getRoot(), "U002.png");
		assertTrue(f.length() > 1);
		// Shrinking the file to one byte marks it. The length is still 1 after the second login,
		// so an existing avatar file is not downloaded again.
		java.nio.file.Files.write(f.toPath(), new byte[1]);
		assertEquals(HOME, login("13800000002", "654321", false));
		assertEquals(1, f.length());
	}

	@Test
	public void loginErrors() throws Exception {
		// An empty password, a wrong password, getUserInfo marked down on the server, and a
		// stopped server each produce a different dialog title.
		assertEquals("长度不对", login("13800000001", "", false));
		assertEquals("手机号或密码错误", login("13800000001", "654321", false));
		server.down.add("getUserInfo");
		assertEquals("请求出错", login("13800000001", "123456", false));
		server.stop();
		assertEquals("网络异常", login("13800000001", "123456", false));
	}

	@Test
	public void rememberMeFillsTheNextLaunch() throws Exception {
		// With remember on, the phone and password are pre-filled on the next launch. A later
		// login without remember removes userpwd and leaves the password field empty.
		assertEquals(HOME, login("13800000001", "123456", true));
		launch();
		assertEquals("13800000001", text(a, R.id.et_nickname));
		assertEquals("123456", text(a, R.id.et_password));
		assertEquals(HOME, login("13800000002", "654321", false));
		assertNull(pref("userpwd"));
		assertEquals("", text(launch(), R.id.et_password));
	}

	@Test
	public void closingTheScreenDuringLoginDoesNotCrash() throws Exception {
		launch();
		type(a, R.id.et_nickname, "13800000001");
		type(a, R.id.et_password, "123456");
		a.findViewById(R.id.btn_login).performClick();
		// The activity is destroyed while the request runs. The wait on CRYSTAL shows the
		// background login still finishes and writes its preferences.
		a.onDestroy();
		waitFor(() -> pref("CRYSTAL") != null);
	}

	@Test
	public void registerWithSmsCodeAndLocatedAddressThenLogIn() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Address ad = new Address(Locale.CHINA);
		ad.setAddressLine(0, "北京市海淀区");
		// The geocoder shadow returns this address for any position, so the default-coordinate GPS
		// fix below is enough to fill the address field.
		shadowOf(TencentLocationManager.getInstance(c).geocoder).setFromLocation(List.of(ad));
		click(root(launch()), R.id.tv_zhuce);
		RegisterActivity r = start(RegisterActivity.class, next(a));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> text(r, R.id.et_address).equals("北京市海淀区"));
		type(r, R.id.et_write_phone, "13900000009");
		// The typed code is the one read back from the SMS log, so registration passes the code
		// check.
		type(r, R.id.et_put_identify, sms(r, R.id.bt_validata, "13900000009"));
		type(r, R.id.et_write_name, "王五");
		type(r, R.id.et_write_pwd, "abcdef");
		click(root(r), R.id.btn_login);
		waitFor(r::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(HOME, login("13900000009", "abcdef", false));
		assertEquals("王五", pref("username"));
		assertEquals("北京市海淀区", pref(Constans.USERAddress));
	}

	@Test
	public void registerRefusesBadPhoneWrongCodeShortPasswordAndTakenPhone() throws Exception {
		click(root(launch()), R.id.tv_zhuce);
		RegisterActivity r = start(RegisterActivity.class, next(a));
		type(r, R.id.et_write_name, "王五");
		type(r, R.id.et_write_pwd, "abcdef");
		// Each click below is refused with its own toast, in this order: phone missing, malformed
		// phone on the code button, wrong code, password too short, code sent to a different
		// phone, and a phone the server already has.
		type(r, R.id.et_put_identify, "0");
		click(root(r), R.id.btn_login);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(r, R.id.et_write_phone, "23900000009");
		click(root(r), R.id.bt_validata);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(r, R.id.et_write_phone, "13800000001");
		String code = sms(r, R.id.bt_validata, "13800000001");
		// Chooses a four-digit code that is certain to differ from the real one.
		type(r, R.id.et_put_identify, code.equals("1234") ? "4321" : "1234");
		click(root(r), R.id.btn_login);
		assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
		type(r, R.id.et_put_identify, code);
		type(r, R.id.et_write_pwd, "abcde");
		click(root(r), R.id.btn_login);
		assertEquals("密码不能小于6位", ShadowToast.getTextOfLatestToast());
		type(r, R.id.et_write_pwd, "abcdef");
		// The code was sent to 13800000001, so switching to another phone makes the same code
		// wrong.
		type(r, R.id.et_write_phone, "13900000009");
		click(root(r), R.id.btn_login);
		assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
		type(r, R.id.et_write_phone, "13800000001");
		click(root(r), R.id.btn_login);
		// Only this refusal needs a server reply, so only this one is waited for; the earlier
		// toasts are checked right after their clicks.
		waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(r.isFinishing());
	}

	@Test
	public void resetPasswordWithSmsCode() throws Exception {
		click(root(launch()), R.id.btn_getpwd);
		GetPwdActivity g = start(GetPwdActivity.class, next(a));
		type(g, R.id.phone, "13800000001");
		type(g, R.id.captcha, sms(g, R.id.get_captcha, "13800000001"));
		type(g, R.id.newPwd, "abcdef");
		click(root(g), R.id.bt_ok);
		waitFor(g::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// After the reset the old password fails and the new one logs in, so the server stored the
		// change.
		assertEquals("手机号或密码错误", login("13800000001", "123456", false));
		assertEquals(HOME, login("13800000001", "abcdef", false));
	}

	@Test
	public void publishedUpdateOffersItsDownload() throws Exception {
		launch();
		// Idling lets the update check post any dialog. None appears before an update is
		// published.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// publish sets the update the manager reports. The finally block clears it so later tests
		// see no update.
		PgyUpdateManager.publish("{\"downloadURL\":\"http://127.0.0.1/app-2.apk\",\"versionName\":\"2.0\"}");
		try {
			launch();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("更新", shadowOf(d).getTitle().toString());
			// button2 is the AlertDialog's negative button; here it starts a VIEW intent for the
			// download URL.
			click(d.getWindow().getDecorView(), android.R.id.button2);
			Intent i = next(a);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("http://127.0.0.1/app-2.apk", i.getDataString());
		} finally {
			PgyUpdateManager.publish(null);
		}
	}

	@Test
	public void kickedOfflineReturnsToLogin() throws Exception {
		assertEquals(HOME, login("13800000002", "654321", false));
		HomeActivity h = start(HomeActivity.class, next(a));
		// After login the chat token held by RongIM equals the token saved in preferences.
		assertEquals(pref("token"), RongIM.token);
		assertNotNull(RongIM.token);
		AboutActivity other = start(AboutActivity.class, new Intent());
		// Simulates the chat connection reporting a login from another client.
		RongIM.connectionStatusListener.onChanged(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
		assertNull(RongIM.token);
		// Every open activity finishes, including the unrelated AboutActivity. Home's next intent
		// returns to LoginActivity, which shows the kicked-offline text in a CustomDialog title.
		assertTrue(h.isFinishing() && other.isFinishing());
		Intent i = next(h);
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		start(LoginActivity.class, i);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("您的账号在别的设备上登录,您被迫下线", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
	}
}
