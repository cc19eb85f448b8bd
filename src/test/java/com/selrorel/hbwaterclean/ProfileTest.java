/*
 * Robolectric tests of the profile tab, run against the local PlatformServer. They cover the
 * profile saved at login, edits of name, address, sign and sex, a gallery avatar, the invite QR
 * code, about, logout, and PersonInfoUtils.getInfos refreshing the profile. open saves a user
 * code, name and token, then shows the profile tab in tab. edit starts the screen home asked a
 * result from and keeps its value in shown. Callers hand that screen's result back to home.
 */
package com.selrorel.hbwaterclean;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selrorel.hbwaterclean.utils.PersonInfoUtils;

import io.rong.imkit.RongIM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {
	HomeActivity home;
	View tab;

	void open(String code) throws Exception {
		// The fixed name 张三 also names the QR image file in the QR code test.
		loggedIn(code);
		pref("username", "张三");
		pref("token", "t");
		home = start(HomeActivity.class, new Intent());
		click(home.getWindow().getDecorView(), R.id.tab_myinfo);
		tab = home.findViewById(R.id.content);
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String info(String code) {
		return new String(get("/public0240/getUserInfo.action?userCode=" + code), UTF_8);
	}

	void sex(int choice) {
		click(tab, R.id.rl_sex);
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
	}

	Intent asked;
	String shown;

	/** Opens an edit screen from its row and saves the text. */
	Activity edit(int row, String value) throws Exception {
		// The row click starts the edit screen for a result, so asked is later used to hand the
		// result back to home.
		click(tab, row);
		asked = shadowOf(home).getNextStartedActivityForResult().intent;
		Activity a = start(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked);
		shown = text(a.getWindow().getDecorView(), R.id.et_value);
		type(a, R.id.et_value, value);
		click(a.getWindow().getDecorView(), R.id.bt_save);
		return a;
	}

	static String alert() {
		Object d = ShadowDialog.getLatestDialog();
		return d instanceof SweetAlertDialog ? ((SweetAlertDialog) d).getTitleText() : null;
	}

	int width(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws screens
	public void showsTheProfileSavedAtLogin() throws Exception {
		get("/public0240/setUserInfo.action?userCode=U002&userName=Li&userAddr=BJ&sex=null&sign=hi");
		// The server profile is set first, with sex null, so after login the tab shows these
		// values and the unset-sex text.
		LoginActivity a = start(LoginActivity.class, new Intent());
		type(a, R.id.et_nickname, "13800000002");
		type(a, R.id.et_password, "654321");
		click(a.getWindow().getDecorView(), R.id.btn_login);
		waitFor(() -> a.isFinishing());
		home = start(HomeActivity.class, next(a));
		click(home.getWindow().getDecorView(), R.id.tab_myinfo);
		tab = home.findViewById(R.id.content);
		assertEquals("Li 13800000002 BJ hi 未设置", text(tab, R.id.account) + " " + text(tab, R.id.mobile) + " "
				+ text(tab, R.id.tv_address) + " " + text(tab, R.id.tv_sign) + " " + text(tab, R.id.tv_sex));
		// The avatar downloaded for U002 is 16 pixels wide, the same image the gallery test uses.
		assertEquals(16, width(tab.findViewById(R.id.iv_pic)));
	}

	@Test
	public void sexIsSavedOnTheServer() throws Exception {
		open("U001");
		// tv_content2 is the second choice in the sex dialog. The save shows in the preference,
		// the tab text and the server record.
		sex(R.id.tv_content2);
		waitFor(() -> "女".equals(pref("sex")));
		assertEquals("女", text(tab, R.id.tv_sex));
		assertTrue(info("U001").contains("\"sex\":\"女\""));
	}

	@Test
	public void nameAddressAndSignAreEditedAndKeptBySexChanges() throws Exception {
		pref("userAddr", "老");
		pref("sign", "旧");
		open("U001");
		int[][] rows = { { R.id.rl_updatename, R.id.account }, { R.id.rl_address, R.id.tv_address }, { R.id.rl_sign, R.id.tv_sign } };
		String[] now = { "王五", "北京", "你好" };
		String seen = "";
		// Each edit screen must first show the current value. The three shown values joined give
		// "张三老旧", taken from username, userAddr and sign.
		for (int i = 0; i < 3; i++) {
			Activity a = edit(rows[i][0], now[i]);
			seen += shown;
			waitFor(() -> a.isFinishing());
			// The result is delivered by hand so that the tab reloads the edited row.
			shadowOf(home).receiveResult(asked, Activity.RESULT_OK, null);
			assertEquals(now[i], text(tab, rows[i][1]));
		}
		assertEquals("张三老旧", seen);
		// A later sex change must also send the edited name, address and sign, so the server
		// record ends with all four.
		sex(R.id.tv_content1);
		waitFor(() -> "男".equals(pref("sex")));
		assertTrue(info("U001").contains("\"userName\":\"王五\",\"userCode\":\"U001\",\"userAddr\":\"北京\",\"sex\":\"男\",\"sign\":\"你好\""));
	}

	@Test
	public void failedEditsShowWhyAndSaveNothing() throws Exception {
		// The server does not know U999, so saves reach it and are refused.
		open("U999");
		// A blank value is refused with a toast right after the click, before any request.
		Activity a = edit(R.id.rl_sign, " ");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_value, "x");
		click(a.getWindow().getDecorView(), R.id.bt_save);
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		sex(R.id.tv_content1);
		waitFor(() -> "用户不存在".equals(alert()));
		server.stop();
		click(a.getWindow().getDecorView(), R.id.bt_save);
		waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		sex(R.id.tv_content1);
		waitFor(() -> "网络异常".equals(alert()));
		// No failure closes the edit screen or writes sign or sex to preferences.
		assertFalse(a.isFinishing());
		assertNull(pref("sign"));
		assertNull(pref("sex"));
	}

	@Test
	public void avatarFromTheGalleryIsShownUploadedAndFetchedBack() throws Exception {
		open("U001");
		click(tab, R.id.re_avatar);
		// Opening the avatar chooser uses the dialog_phone_enter transition.
		assertEquals(R.anim.dialog_phone_enter, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
		Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
		Dialog_PhoneActivity d = start(Dialog_PhoneActivity.class, i);
		click(d.getWindow().getDecorView(), R.id.bt_gallery);
		Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		byte[] png = get("/uploads/headpic/U002.png");
		Uri uri = Uri.parse("content://media/1");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(d.isFinishing());
		Intent result = shadowOf(d).getResultIntent();
		// Passing the chooser's result to home makes it save the image under imageName in the temp
		// folder, show it and upload it.
		shadowOf(home).receiveResult(i, shadowOf(d).getResultCode(), result);
		String name = result.getStringExtra("imageName");
		File f = new File(tmp.getRoot(), name);
		assertArrayEquals(png, Files.readAllBytes(f.toPath()));
		assertEquals(16, width(tab.findViewById(R.id.iv_pic)));
		// The upload reached the server: the profile names the file under uploads/headpic, and the
		// same bytes come back.
		waitFor(() -> info("U001").contains("uploads/headpic/" + name));
		assertArrayEquals(png, get("/uploads/headpic/" + name));
		// With the local copy deleted, getInfos downloads the avatar again.
		f.delete();
		PersonInfoUtils.getInfos(home);
		waitFor(() -> f.length() == png.length);
	}

	@Test
	public void qrCodeOfTheInviteLinkIsSavedAndShared() throws Exception {
		open("U001");
		click(tab, R.id.iv_code);
		QRCodeActivity q = start(QRCodeActivity.class, next(home));
		// The QR image is saved under the user name plus a fixed suffix. Decoding its pixels must
		// give the register link with U001 as invite code.
		File f = new File(tmp.getRoot(), "张三的服乐优二维码.png");
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
		assertEquals(server.root() + "/register.jsp?inviteCode=U001", link);
		click(q.getWindow().getDecorView(), R.id.bt_share);
		// Sharing starts a chooser whose wrapped EXTRA_INTENT carries the image file as the stream
		// and text containing the link.
		Intent send = next(q).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		open("U001");
		click(tab, R.id.about);
		AboutActivity a = start(AboutActivity.class, next(home));
		assertEquals("服乐优 版本:1.0", text(a.getWindow().getDecorView(), R.id.tv_app_name) + " "
				+ text(a.getWindow().getDecorView(), R.id.tv_version));
	}

	@Test
	public void logOutEndsChatAndReturnsToLogin() throws Exception {
		open("U001");
		assertNotNull(RongIM.token);
		// Logging out clears RongIM.token, starts LoginActivity and finishes home.
		click(tab, R.id.rl_exit);
		assertNull(RongIM.token);
		assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void refreshSavesTheProfileAnnouncesItAndFetchesTheAvatar() throws Exception {
		loggedIn("U002");
		PersonInfoUtils.getInfos(RuntimeEnvironment.getApplication());
		File f = new File(tmp.getRoot(), "U002.png");
		waitFor(() -> f.length() > 0);
		assertEquals("李四 50 U002.png", pref("username") + " " + pref("CRYSTAL") + " " + pref("imagename"));
		// getInfos stores name, crystal balance and image name, downloads the avatar, and sends
		// the money broadcast that balance labels react to.
		assertEquals("money", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void failedRefreshIsShownAndSavesNothing() throws Exception {
		loggedIn("U001");
		server.down.add("getUserInfo");
		PersonInfoUtils.getInfos(RuntimeEnvironment.getApplication());
		// With getUserInfo down, the refresh shows the request-failed toast and stores no
		// username.
		waitFor(() -> "请求出错".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(pref("username"));
	}
}
