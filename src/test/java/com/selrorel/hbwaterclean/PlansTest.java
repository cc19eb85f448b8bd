/*
 * Robolectric tests of the home tabs, the plan list and plan purchase, sending crystals, and the
 * paged trade-record list, against the local PlatformServer. plans logs in U001 with a token,
 * opens HomeActivity on the plans tab and waits for its two plans. The balance label follows
 * CRYSTAL when a money broadcast arrives. dialog and dialogTitle read the newest CustomDialog,
 * which shows purchase and send results. drag sends one down, move and up sequence to the
 * pull-to-refresh list.
 */
package com.selrorel.hbwaterclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.komlin.listview.PullToRefreshListView;
import com.selrorel.hbwaterclean.fragment.DeviceFragment;
import com.selrorel.hbwaterclean.fragment.MyInfoFragment;
import com.selrorel.hbwaterclean.fragment.YouhuiFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlansTest extends AppTestBase {

	HomeActivity home;

	ListView plans() throws Exception {
		loggedIn("U001");
		pref("token", "t");
		home = start(HomeActivity.class, new Intent());
		click(v(home), R.id.tab_youhui);
		ListView l = home.findViewById(R.id.listview);
		// U001 has exactly two plans; the wait ends once the adapter holds both.
		waitFor(() -> l.getCount() == 2);
		return l;
	}

	static View v(Activity a) {
		return a.getWindow().getDecorView();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static String dialogTitle() {
		return text(dialog(), R.id.dialog_title);
	}

	@Test
	public void homeTabsSwapTheScreens() throws Exception {
		plans();
		int[] tabs = {R.id.tab_myinfo, R.id.tab_device, R.id.tab_youhui};
		Class<?>[] screens = {MyInfoFragment.class, DeviceFragment.class, YouhuiFragment.class};
		// Starting from the plans tab, each tab click must put its matching fragment into
		// R.id.content.
		for (int i = 0; i < 3; i++) {
			click(v(home), tabs[i]);
			assertEquals(screens[i], home.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
		}
	}

	@Test
	public void plansTabListsPlansAndBalance() throws Exception {
		ListView l = plans();
		// getView builds row 1, the second plan, straight from the adapter, so it need not be on
		// screen.
		View row = l.getAdapter().getView(1, null, l);
		assertEquals("家庭套餐|300水晶币|适合家庭使用的全年滤芯套餐",
				text(row, R.id.tv_meal_name) + "|" + text(row, R.id.tv_meal_price) + "|" + text(row, R.id.tv_meal_des));
		assertEquals("当前余额:0", text(v(home), R.id.tv_money));
		pref("CRYSTAL", "40");
		// The money broadcast is what makes the tab re-read CRYSTAL, here 40.
		home.sendBroadcast(new Intent("money"));
		waitFor(() -> text(v(home), R.id.tv_money).endsWith(":40"));
	}

	@Test
	public void planDetailBuysThePlanAndUpdatesTheBalance() throws Exception {
		pref("CRYSTAL", "100");
		ListView l = plans();
		assertEquals("当前余额:100", text(v(home), R.id.tv_money));
		// Row 0 is the 100-crystal plan; its detail screen passes planCode P100 on to
		// BuyMealActivity.
		l.performItemClick(l.getChildAt(0), 0, 0);
		MealDetailActivity d = start(MealDetailActivity.class, next(home));
		assertEquals("套餐名称:基础套餐|详情:适合个人使用的滤芯套餐|价格:100水晶币",
				text(v(d), R.id.tv_name) + "|" + text(v(d), R.id.tv_detail) + "|" + text(v(d), R.id.tv_price));
		click(v(d), R.id.tv_buy);
		Intent i = next(d);
		assertEquals("P100", i.getStringExtra("planCode"));
		BuyMealActivity b = start(BuyMealActivity.class, i);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("购买成功", dialogTitle());
		// Buying P100 with a balance of 100 leaves 0, and the still-open home tab shows the new
		// balance.
		waitFor(() -> text(v(home), R.id.tv_money).endsWith(":0"));
		// The positive button of the success dialog finishes the buy screen.
		click(dialog(), R.id.dialog_positive);
		assertTrue(b.isFinishing());
	}

	@Test
	public void buyFailuresShowTheReason() throws Exception {
		loggedIn("U001");
		// P300 is the 300-crystal plan, more than U001 can pay, so the server refuses with a
		// dialog.
		start(BuyMealActivity.class, new Intent().putExtra("planCode", "P300"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("余额不足", dialogTitle());
		server.stop();
		start(BuyMealActivity.class, new Intent().putExtra("planCode", "P100"));
		waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * With pwd null it stops after the send click, for input refused before any password dialog.
	 * Otherwise it types the password into the dialog's input field and confirms.
	 */
	void send(String phone, String num, String pwd) {
		SendActivity s = start(SendActivity.class, new Intent());
		type(s, R.id.et_phone, phone);
		type(s, R.id.et_num, num);
		click(v(s), R.id.bt_send);
		if (pwd != null) {
			((TextView) dialog().findViewById(R.id.input)).setText(pwd);
			click(dialog(), R.id.dialog_positive);
		}
	}

	@Test
	public void sendGivesCrystalsAndRefreshesTheBalance() throws Exception {
		plans();
		click(v(home), R.id.tv_send);
		assertEquals(SendActivity.class.getName(), next(home).getComponent().getClassName());
		send("13800000002", "30", "123456");
		waitFor(() -> "赠送成功".equals(dialogTitle()));
		click(dialog(), R.id.dialog_positive);
		// 30 crystals are given and the label ends at 70, U001's balance on the server after the
		// gift.
		waitFor(() -> text(v(home), R.id.tv_money).endsWith(":70"));
	}

	@Test
	public void sendRejectsBadInputAndShowsServerReasons() throws Exception {
		loggedIn("U001");
		// "1380000000" has ten digits and an empty amount is also refused; both show the same
		// toast and no dialog. An empty password gets its own prompt.
		send("1380000000", "5", null);
		assertEquals("请认真填写", ShadowToast.getTextOfLatestToast());
		send("13800000002", "", null);
		assertEquals("请认真填写", ShadowToast.getTextOfLatestToast());
		send("13800000002", "5", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		String[][] cases = {{"13800000002", "5", "000000", "密码错误"}, {"13900000000", "5", "123456", "用户不存在"},
				{"13800000002", "500", "123456", "余额不足"}};
		// Each case passes the local checks and is refused by the server: wrong password, unknown
		// phone, and 500 crystals, more than the balance.
		for (String[] c : cases) {
			send(c[0], c[1], c[2]);
			waitFor(() -> c[3].equals(dialogTitle()));
		}
	}

	/**
	 * All events share one timestamp and x stays at 10. Going from 300 to 50 drags upward; going
	 * from 50 to 300 pulls downward.
	 */
	static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, to, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsLoadPageByPage() throws Exception {
		plans();
		click(v(home), R.id.tv_recoder);
		RecordActivity r = start(RecordActivity.class, next(home));
		PullToRefreshListView p = r.findViewById(R.id.listview);
		ListView l = p.getRefreshableView();
		// The first page holds ten records, and row 0 has code T20240012.
		waitFor(() -> l.getCount() == 10);
		assertEquals("T20240012", text(l.getChildAt(0), R.id.tv_code));
		// Selecting the last row puts the list at its bottom, so the upward drag loads the next
		// page. The total of 12 means the second page adds two.
		l.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		drag(p, 300, 50);
		waitFor(() -> l.getCount() == 12);
		l.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		drag(p, 300, 50);
		// A further load at the end finds nothing more and shows the all-loaded toast.
		waitFor(() -> "数据已经加载完了".equals(ShadowToast.getTextOfLatestToast()));
		l.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Pulling down at the top reloads from the first page, so the count drops back to ten.
		drag(p, 50, 300);
		waitFor(() -> l.getCount() == 10);
	}

	@Test
	public void recordFailuresAreShownAndEndTheRefresh() throws Exception {
		loggedIn("U001");
		PullToRefreshListView p = start(RecordActivity.class, new Intent()).findViewById(R.id.listview);
		ListView l = p.getRefreshableView();
		waitFor(() -> l.getCount() == 10);
		server.down.add("getTradeRecordList");
		long t = SystemClock.uptimeMillis();
		// A pull-down from y 50 to 300 starts a refresh. The list is emptied at once, before the
		// failing reply arrives.
		for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			p.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 10, a == MotionEvent.ACTION_DOWN ? 50 : 300, 0));
		assertEquals(0, l.getCount());
		waitFor(() -> "请求出错".equals(ShadowToast.getTextOfLatestToast()));
		server.down.clear();
		// The server does not know U999, so the refresh fails with the user-not-found toast.
		loggedIn("U999");
		drag(p, 50, 300);
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		loggedIn("U001");
		drag(p, 50, 300);
		waitFor(() -> l.getCount() == 10);
		server.stop();
		drag(p, 50, 300);
		waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		// After the network failure the first child of the pull-to-refresh view is GONE, which
		// this test takes to mean the refresh has ended.
		assertEquals(View.GONE, p.getChildAt(0).getVisibility());
	}
}
