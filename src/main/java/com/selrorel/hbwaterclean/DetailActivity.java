/*
 * Shows the live state of one water purifier and lets the main account switch it on or off.
 * onCreate reads the device and owner codes from the Intent and builds the views. It then either
 * fills in fixed demo values or starts a timer that polls the server every five seconds through
 * FindDeviceTask. Poll results and switch commands from ControlTask both reach the switch button
 * only through the Handler's on/off messages, which keep Flag and the button image in step.
 * onDestroy stops the timer so that no polls are started after the screen closes.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.AddPopWindow;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;
import com.selrorel.hbwaterclean.view.ErrorDialog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DetailActivity extends Activity implements View.OnClickListener {

	private DetailActivity context;
	private LinearLayout center;
	/**
	 * masterUserCode is the owner's code passed in by the caller; only a matching stored usercode
	 * may send switch commands.
	 */
	private String DeviceCode, DeviceName, masterUserCode;
	public static String action = "com.selrorel.hbwater";
	private ErrorDialog.Builder err;
	private String usercode;
	private boolean MainAccount;
	private RelativeLayout rl_on_off;
	private ImageView imbg;
	private Timer timer;
	private TimerTask task;
	/**
	 * The on and off values are used both as Handler message codes and as the two states of Flag.
	 */
	private static final int off = 18, on = 17, BYDAY = 19, BYFLOW = 20;
	/**
	 * True when the device code matches the demo literal in onCreate; demo mode never contacts the
	 * server.
	 */
	private Boolean Test = false;
	private final int GetData = 2, Flush = 1;

	private static Boolean Online = false;

	private TextView tv_model, strainer1, strainer2, strainer3, strainer4,
			strainer5, tv_statues, tv, tds, shuizhi, tv_out, tv_totalwater;

	private Button water_on;
	private ImageView setting;

	/**
	 * Mirrors the switch image and is written only in the Handler, so onClick decides which
	 * command to send from the last confirmed state, starting from off.
	 */
	private int Flag = off;

	
	/**
	 * The Handler is created with the activity on the main thread, so its messages can safely
	 * change views even when they are posted from task callbacks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case off:
				Flag = off;
				water_on.setBackgroundResource(R.drawable.off);
				break;
			case on:
				Flag = on;
				water_on.setBackgroundResource(R.drawable.on);
				break;
			// Message 1000 only shows the offline toast and leaves Flag and the button unchanged.
			case 1000:
				Toast.makeText(context, "设备不在线", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail);
		App.getInstance().addActivity(this);
		this.context = this;
		SystemBarUtils.initSystemBar(context, R.color.title_bg);
		Intent i = getIntent();
		// 获取传来的参数
		DeviceCode = i.getStringExtra("DeviceCode");
		DeviceName = i.getStringExtra("DeviceName");
		masterUserCode = i.getStringExtra("masterUserCode");
		// The caller must supply DeviceCode, and a usercode must already be saved in preferences,
		// because both are dereferenced here without a null check.
		if (DeviceCode.equals("selrorel"))
			Test = true;

		usercode = SharedPreferencesUtils.getString(context,
				"usercode", null);
		if (usercode.equals(masterUserCode)) {
			MainAccount = true;
		}
		// Both init methods must run before the demo branch below, which writes straight into the
		// text views that initView looks up.
		initDrawer();
		initView();

		// Demo mode shows fixed readings instead of polling, so the timer is never started and
		// onDestroy finds nothing to cancel.
		if (!Test) {
			startTimer();
		} else {
			tv_totalwater.setText("私家用水总计0L");
			tv_out.setText("公共:300");
			tds.setText("0 1 0");
			tv_statues.setText("设备正常运行");
			strainer1.setText("100%");
			strainer2.setText("100%");
			strainer3.setText("100%");
			strainer4.setText("100%");
			strainer5.setText("100%");
		}

	}

	/**
	 * Each call starts a new FindDeviceTask; the query carries both the user and device codes.
	 */
	private void FindDevices(String DeviceCode) {
		new FindDeviceTask().execute(HttpUri.Uri
				+ "/findDevice.action?userCode=" + usercode + "&deviceCode="
				+ DeviceCode);
	}

	/**
	 * Exactly one branch applies: the main account on a real device sends a request, demo mode
	 * toggles locally, and any other account gets a permission dialog.
	 */
	private void Control(String DeviceCode, String type) {
		if (MainAccount && !Test) {
			new ControlTask().execute(HttpUri.Uri
					+ "/setDeviceControl.action?userCode=" + usercode
					+ "&deviceCode=" + DeviceCode + "&type=" + type, type);
		} else if (Test) {
			// In demo mode the requested type is ignored and the switch just flips from whatever
			// Flag currently holds.
			if (Flag == on)
				handler.sendEmptyMessage(off);
			else
				handler.sendEmptyMessage(on);

		} else if (!MainAccount && !Test) {
			err = new ErrorDialog.Builder(context);
			err.setTitle("权限不足");
			err.setPositiveButton("我知道了",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			err.create().show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Fields are reused only if they are still set; stopTimer clears them, so a later call builds
	 * a fresh Timer and TimerTask, since a cancelled one cannot be scheduled again.
	 */
	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					FindDevices(DeviceCode);
				}

			};
		}
		// The first poll comes 1000 ms after start, then one every 5000 ms, each starting a new
		// request whether or not the previous one has returned.
		timer.schedule(task, 1000, 5000); // 1秒后开始执行，每5秒刷新一次

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开Activity,取消定时器
		stopTimer();
		App.getInstance().removeActivity(this);
	}

	/**
	 * Cancels and nulls both objects so that startTimer can rebuild them and no further
	 * FindDevices calls are made after onDestroy.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	// 初始化抽屉
	private void initDrawer() {
		imbg = (ImageView) findViewById(R.id.handle);
		SlidingDrawer mDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		// The on/off panel is hidden while the drawer is open and shown again when it closes;
		// rl_on_off is set later in initView, but these listeners only fire on user action.
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				imbg.setBackgroundResource(R.drawable.down);
				rl_on_off.setVisibility(View.GONE);
			}
		});
		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				imbg.setBackgroundResource(R.drawable.up);
				rl_on_off.setVisibility(View.VISIBLE);

			}
		});

	}

	// 初始化好控件
	private void initView() {
		TextView back = (TextView) findViewById(R.id.back);
		tds = (TextView) findViewById(R.id.tds);
		shuizhi = (TextView) findViewById(R.id.shuizhi);
		tv_out = (TextView) findViewById(R.id.tv_out);
		tv_totalwater = (TextView) findViewById(R.id.tv_totalwater);
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(DeviceName);
		water_on = (Button) findViewById(R.id.waterOn);
		setting = (ImageView) findViewById(R.id.setting);
		center = (LinearLayout) this.findViewById(R.id.center);
		rl_on_off = (RelativeLayout) findViewById(R.id.rl_on_off);

		back.setOnClickListener(this);
		water_on.setOnClickListener(this);
		setting.setOnClickListener(this);

		strainer1 = (TextView) findViewById(R.id.l1);
		strainer2 = (TextView) findViewById(R.id.l2);
		strainer3 = (TextView) findViewById(R.id.l3);
		strainer4 = (TextView) findViewById(R.id.l4);
		strainer5 = (TextView) findViewById(R.id.l5);
		tv_statues = (TextView) findViewById(R.id.tv_statues);
		tv_model = (TextView) findViewById(R.id.tv_model);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back://返回上一级Activity
			finish();
			break;
		case R.id.setting://点击弹出PopWindow
			AddPopWindow addPopWindow = new AddPopWindow(this,DeviceCode);
			addPopWindow.showPopupWindow(setting);
			break;
		case R.id.waterOn://开关控制
			// Sends the opposite of the current state: type "0" turns the device off when Flag is
			// on, and "1" turns it on otherwise.
			if (Flag == on) {
				Control(DeviceCode, "0");
			} else {
				Control(DeviceCode, "1");
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 通过HttpGet方式请求获得返回值
	 */
	class FindDeviceTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {

			// Returns the body on HTTP 200, a plain error string on any other status, and null
			// when the request throws, which onPostExecute reports as a network error.
			HttpGet httpRequest = new HttpGet(params[0].toString());
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse
							.getEntity());
					return strResult;
				} else {
					return "请求出错";
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {

				JSONTokener jsonParser = new JSONTokener(result.toString());
				JSONObject js;
				try {
					Object value = jsonParser.nextValue();
					// The non-200 error string is not JSON, so nextValue returns a String rather
					// than a JSONObject and this branch shows the request-error toast.
					if (!(value instanceof JSONObject)) {
						Toast.makeText(context, "请求出错", Toast.LENGTH_SHORT).show();
						return;
					}
					js = (JSONObject) value;
					System.out.println(js.toString());
					if (js.getString("success").equals("true")) {
						JSONObject object = js.getJSONObject("data");
						String inTDS = object.getString("inTDS");
						String outTDS = object.getString("outTDS");
						String line = object.getString("line");
						String work = object.getString("work");
						String status = object.getString("status");
						String water = object.getString("totalWater");
						// userMode and nextUserMode are only read, so a response missing either
						// key fails here with a JSONException before any view is updated.
						object.getString("userMode");
						object.getString("nextUserMode");
						// 未初始化时保持 -1，不覆盖提示文字
						int tdsis = -1;
						if (!"null".equals(outTDS)) {
							tdsis = Integer.parseInt(outTDS);
						} else {
							shuizhi.setText("未初始化~");
						}
						// The ranges split the outlet reading into three bands: for example, 57
						// falls in the 30 to 99 band and -1 matches none.
						if (tdsis < 30 && tdsis >= 0) {
							shuizhi.setText("水质超棒哒~");
						} else if (tdsis < 100 && tdsis >= 30) {
							shuizhi.setText("水质还不错哟~");
						} else if (tdsis >= 100) {
							shuizhi.setText("水质状态不太好哦~");
						}
						// The outlet reading is shown as three spaced digits padded with zeros, so
						// "57" becomes "0 5 7". Any other length, including the four-character
						// "null", leaves the previous text unchanged.
						if (outTDS.length() == 0) {
							tds.setText("0 0 0");
						} else if (outTDS.length() == 1) {
							tds.setText("0 0 " + outTDS);
						} else if (outTDS.length() == 2) {
							String s = outTDS.substring(0, 1);
							String g = outTDS.substring(1, 2);
							tds.setText("0 " + s + " " + g);
						} else if (outTDS.length() == 3) {
							String b = outTDS.substring(0, 1);
							String s = outTDS.substring(1, 2);
							String g = outTDS.substring(2, 3);
							tds.setText(b + " " + s + " " + g);
						}
						tv_totalwater.setText("私家用水总计" + water + "L");
						tv_out.setText("公共:" + inTDS);
						// Only line "1" reads work: work "0" confirms the switch on, "2" confirms
						// it off, and "1" reports a fault without moving the switch. Status codes
						// 0 to 3 choose the fault text.
						if (line.equals("1")) {
							if (work.equals("0")) {
								tv_model.setText("设备正常工作");
								tv_statues.setText("");
								handler.sendEmptyMessage(on);
							} else if (work.equals("1")) {
								tv_model.setText("异常工作");
								if (status.equals("0")) {
									tv_statues.setText("");
								} else if (status.equals("1")) {
									tv_statues.setText(" 设备漏水");
								} else if (status.equals("2")) {
									tv_statues.setText(" 设备缺水");
								} else if (status.equals("3")) {
									tv_statues.setText(" 滤芯寿命到期");
								}
							} else if (work.equals("2")) {
								handler.sendEmptyMessage(off);
								tv_model.setText("设备关闭");
								if (status.equals("0")) {
									tv_statues.setText("");
								} else if (status.equals("1")) {
									tv_statues.setText(" 设备漏水");
								} else if (status.equals("2")) {
									tv_statues.setText(" 设备缺水");
								} else if (status.equals("3")) {
									tv_statues.setText(" 滤芯寿命到期");
								}
							}
						} else {
							tv_model.setText("设备离线");
							tv_statues.setText("");
						}
						// lxData must hold at least five entries; a shorter array throws here
						// after the readings above were already shown, and the catch leaves those
						// updates in place.
						JSONArray lx = object.getJSONArray("lxData");
						strainer1.setText(lx.getString(0) + "%");
						strainer2.setText(lx.getString(1) + "%");
						strainer3.setText(lx.getString(2) + "%");
						strainer4.setText(lx.getString(3) + "%");
						strainer5.setText(lx.getString(4) + "%");
					} else {
						Toast.makeText(context, js.getString("message"),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
			}

		}

	}
	
	/**
	 * 通过HttpGet方式请求获得返回值
	 */
	class ControlTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The command type is kept so that onPostExecute knows which state to confirm; AsyncTask
		 * runs onPostExecute after doInBackground, so the value is set by then.
		 */
		private String type;

		@Override
		protected Object doInBackground(Object... params) {
			HttpGet httpRequest = new HttpGet(params[0].toString());
			type = params[1].toString();
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					String strResult = EntityUtils.toString(httpResponse
							.getEntity());
					return strResult;
				} else {
					return "请求出错";
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}

			JSONTokener jsonParser = new JSONTokener(result.toString());
			JSONObject js;
			try {
				Object value = jsonParser.nextValue();
				if (!(value instanceof JSONObject)) {
					Toast.makeText(context, "请求出错", Toast.LENGTH_SHORT).show();
					return;
				}
				js = (JSONObject) value;
				System.out.println(js.toString());
				// The switch image changes only after the server reports success, and then to the
				// state that was requested; on failure it keeps its old state and the server's
				// message is shown.
				if (js.getString("success").equals("true")) {
					if (type.equals("0")) {
						handler.sendEmptyMessage(off);
					} else if (type.equals("1"))
						handler.sendEmptyMessage(on);
				} else {
					Toast.makeText(context, js.getString("message"),
							Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
