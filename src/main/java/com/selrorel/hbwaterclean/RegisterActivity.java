/*
 * Registers a new user after checking a phone number with an SMS code that the app makes itself.
 * The code button creates a random 4-digit code and stores it with the time and the phone number.
 * It starts a 60-second countdown that keeps the button disabled and sends the SMS on a background
 * thread. The register button goes on only when the typed code, the phone number and a 5-minute
 * window all match those stored values; it then runs RegisterHttpGet, which closes the screen when
 * the server reports success. Tencent location updates, requested in onCreate and removed in
 * onPause, fill the address box if it is still empty.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bcloud.msg.http.HttpSender;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.utils.DemoUtils;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.io.IOException;
import java.security.SecureRandom;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 注册界面
 * 
 *
 */
public class RegisterActivity extends Activity implements View.OnClickListener,TencentLocationListener{

	private RegisterActivity context;
	private EditText et_write_phone;
	private Button bt_validata;
	/**
	 * -1 means no code has been made yet.
	 */
	private int yzm = -1;
	/**
	 * Phone number the current code belongs to. It stays null until the code button is first
	 * pressed, so until then the phone comparison at registration fails and registration is
	 * refused.
	 */
	private String yzmNum;
	/**
	 * Time the code was created, in milliseconds. It starts the 5-minute validity window.
	 */
	private long yzmTime;
	private EditText et_put_identify;
	private EditText et_write_pwd;
	private EditText et_write_name;
	private EditText et_address;
	private TencentLocationManager mLocationManager;
	private String mRequestParams;

	/**
	 * Runs for 60000 ms and ticks every 1000 ms. Integer division gives whole seconds, for example
	 * 59000 ms left shows "59秒后可重发".
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {
		public void onTick(long millisUntilFinished) {
			bt_validata.setText(millisUntilFinished / 1000 + "秒后可重发");
		}

		// Makes the button clickable again once the 60 seconds are over.
		public void onFinish() {
			bt_validata.setClickable(true);
			bt_validata.setText("获取验证码");
		}

	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		SystemBarUtils.initSystemBar(context, R.color.title_bg);
		initView();
		mLocationManager=TencentLocationManager.getInstance(this);
		// Set before startLocation, so the requested updates use GCJ-02 coordinates.
		mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
		startLocation();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removes this listener from updates. In this class only onCreate asks for them, so they
		// do not resume after the screen pauses.
		stopLocation();
	}
	
	private void stopLocation(){
		mLocationManager.removeUpdates(this);
	}
	
	private void startLocation(){
		TencentLocationRequest request=TencentLocationRequest.create();
		// Asks for an update every 20000 ms, that is every 20 seconds.
		request.setInterval(20000);
		mLocationManager.requestLocationUpdates(request, this);
		mRequestParams=request.toString()+", 坐标系="+DemoUtils.toString(mLocationManager.getCoordinateType());
		
	}

	private void initView() {
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		bt_validata = (Button) findViewById(R.id.bt_validata);
		Button btn_login = (Button) findViewById(R.id.btn_login);
		et_write_phone = (EditText) findViewById(R.id.et_write_phone);
		et_address=(EditText) findViewById(R.id.et_address);
		et_put_identify = (EditText) findViewById(R.id.et_put_identify);
		et_write_pwd = (EditText) findViewById(R.id.et_write_pwd);
		et_write_name = (EditText) findViewById(R.id.et_write_name);
		iv_back.setOnClickListener(this);
		bt_validata.setOnClickListener(this);
		btn_login.setOnClickListener(this);
	}

	public void onClick(View v) {
		
		// Read before the switch because only the register branch uses it.
		final String phoneNum=et_write_phone.getText().toString();
		
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.bt_validata:
			// 4-digit code in the range 1000..9999
			yzm = new SecureRandom().nextInt(9000) + 1000;
			// The code, time and number are stored before the number is checked, so a press with a
			// malformed number still replaces the pending code.
			yzmTime = System.currentTimeMillis();
			String num=et_write_phone.getText().toString();
			yzmNum = num;
			// Accepts any 11-character text that starts with "1". The characters are not checked
			// to be digits.
			if (num != null && num.length() == 11 && num.startsWith("1")) {
				timer.start();
				// Stays unclickable until the timer's onFinish. If verification succeeds, the
				// timer is cancelled and the button stays disabled.
				bt_validata.setClickable(false);
				final String mobiles = num;
				final String content = "亲爱的服乐优用户您好，您的4位验证码是"
						+ yzm + "，5分钟内有效。[服乐优]";
				final String product = null;
				final String extno = null;
				// The send runs off the UI thread. A failure is shown through runOnUiThread,
				// because the Toast has to be made on the UI thread.
				new Thread() {
					@Override
					public void run() {
						try {
							String returnString = HttpSender.batchSend(
									"http://203.0.113.10/msg/", "YOUR_SMS_ACCOUNT",
									"YOUR_SMS_PASSWORD", mobiles, content, true,
									product, extno);
							System.out.println(returnString);
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(context, "验证码发送失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
			} else {
				Toast.makeText(context, "请输入正确的手机号码",
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.btn_login:
			if(phoneNum!=null&&!phoneNum.equals("")){
				// The trimmed code must equal yzm as text, the number must be the one the code was
				// sent to, and less than 300000 ms may have passed. A code sent at time t is
				// accepted up to t+299999.
				if (("" + yzm).equals(et_put_identify.getText().toString().trim()) && phoneNum.equals(yzmNum)
						&& System.currentTimeMillis() - yzmTime < 5 * 60 * 1000) {
					timer.cancel();
					bt_validata.setText("验证成功");
					String name=et_write_name.getText().toString();
					String pwd=et_write_pwd.getText().toString();
					String address=et_address.getText().toString();
					if(name!=null&&pwd!=null&&!name.equals("")&&!pwd.equals("")){
						// More than 5 characters means at least 6, which matches the message
						// below. The address may be left empty.
						if(pwd.length()>5){
							// Each value is URL-encoded with Uri.encode before it goes into the
							// query.
							new RegisterHttpGet().execute(HttpUri.Uri+"/registerUser.action?userName="+Uri.encode(name)+"&userPwd="+Uri.encode(pwd)+"&userPhone="+Uri.encode(phoneNum)+
									"&userAddr="+Uri.encode(address));
						}else{
							et_write_pwd.requestFocus();
							Toast.makeText(context, "密码不能小于6位", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(context, "请认真填写", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, "验证码不正确", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
				et_write_phone.requestFocus();
			}

			break;
		default:
			break;
		}
	}

	class RegisterHttpGet extends AsyncTask<Object, Object, Object>{
		
		/**
		 * Returns the body only for HTTP 200 and null otherwise, so onPostExecute reports any
		 * failure as a network error.
		 */
		protected Object doInBackground(Object... params) {
			String result = null;
			HttpGet httpRequest = new HttpGet(params[0].toString());
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils
							.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Object result) {
			if(result!=null){
				super.onPostExecute(result);
				System.out.print(result.toString());
				JSONTokener jsonParser = new JSONTokener(result.toString());  
				try {
					// A JSONException below is only printed, so the user sees no message.
					JSONObject js=(JSONObject) jsonParser.nextValue();  
					if(js.getString("success").equals("true")){
						Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
						// Closes the screen after a successful registration.
						finish();
					}else{
						Toast.makeText(context, js.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
			else{
				Toast.makeText(context, "网络异常,请检查网络", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onLocationChanged(TencentLocation location, int error, String reason) {
		// Fills the box only while it is empty, so an address the user typed, or one filled
		// earlier, is not overwritten by later updates.
		if(error==TencentLocation.ERROR_OK&&et_address.getText().toString().equals("")){
			 et_address.setText(location.getAddress());
		}
	}

	@Override
	public void onStatusUpdate(String provider, int status, String extras) {
		
	}
	
}
