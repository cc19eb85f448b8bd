/*
 * Signs the user in by phone number and password, then loads the profile and avatar before opening
 * the home screen. A tap on the login button opens a progress dialog with a 12-second timeout, and
 * LoginHttpGet sends the credentials. On success LoginHttpGet stores the account fields and calls
 * initData, whose getPersonInfoTask stores the profile and then calls success either directly or
 * after downPic. Errors are reported through failed, which turns the shared dialog into an error
 * message. pDialog and timer are shared by these steps and cleared in onDestroy so that late
 * callbacks stop early.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.utils.Constans;
import com.selrorel.hbwaterclean.utils.FileUtils;
import com.selrorel.hbwaterclean.utils.PersonInfoUtils;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;
import com.selrorel.hbwaterclean.view.CustomProgress;
import com.selrorel.hbwaterclean.view.ErrorDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText et_nickname;
	private EditText et_password;
	private CheckBox cb_remember;
	/**
	 * Holds this activity for the preference helpers, dialogs and intents, including from inner
	 * callbacks.
	 */
	private LoginActivity context;
	private ErrorDialog.Builder errbuilder;
	/**
	 * Push client ID read from the "cid" preference in onCreate and appended to the login URL as
	 * read.
	 */
	private String cid;
	private CustomProgress show;
	/**
	 * Shared by progress, failed and success, and set to null by onDestroy; failed and success
	 * check for null before touching it.
	 */
	private SweetAlertDialog pDialog;
	/**
	 * Login timeout started by progress. failed and success cancel it and set it to null, so it
	 * cannot later report a timeout over a result that has already arrived.
	 */
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);

		context = this;
		// When the "OTHER_CLIENT" extra equals "1", this screen was opened because the account
		// signed in elsewhere, so a one-button notice explains the forced logout.
		String Client = getIntent().getStringExtra("OTHER_CLIENT");
		if (Client != null) {
			if (Client.equals("1")) {
				errbuilder = new ErrorDialog.Builder(context);
				errbuilder.setTitle("您的账号在别的设备上登录,您被迫下线");

				PersonInfoUtils.getInfos(context);
				errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				errbuilder.create().show();

			}
		}
		//更新
		PgyUpdateManager.register(this);
		// Registers a listener that, when a newer build is reported, shows a dialog whose button
		// starts downloading it from the reported URL. Nothing happens when no update exists.
		Update();
		// 沉浸式状态栏
		SystemBarUtils.initSystemBar(context, R.color.transparent);

		// 获得推消息的cID
		cid = SharedPreferencesUtils.getString(context, "cid", null);
		// initView must run before init, because init writes into the views that initView looks
		// up.
		initView();
		init();
	}
	
	/**
	 * 更新
	 */
	private void Update() {
		PgyUpdateManager.register(this,
		new UpdateManagerListener() {
		@Override
		public void onUpdateAvailable(final String result) {
			// 将新版本信息封装到AppBean中
			final AppBean appBean = getAppBeanFromString(result);
			new AlertDialog.Builder(LoginActivity.this)
			.setTitle("更新")
			.setMessage("")
			.setNegativeButton(
					"确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							startDownloadTask(
									LoginActivity.this,
									appBean.getDownloadURL());
						}
					}).show();
		}
		@Override
		public void onNoUpdateAvailable() {
		}
		});
	}


	
	/**
	 * Called after a successful login. The user code it reads was just saved by LoginHttpGet, and
	 * the profile request it starts finishes the login through getPersonInfoTask.
	 */
	public void initData() {
		String usercode = SharedPreferencesUtils.getString(context, "usercode", null);
		new getPersonInfoTask().execute(HttpUri.Uri+"/getUserInfo.action?userCode="+usercode);
	}
	

	/**
	 * Refills the form only when the remember box was ticked at the last successful login. The
	 * password is filled only if a phone number was also stored.
	 */
	private void init() {
		boolean check = SharedPreferencesUtils.getBoolean(context, "RemmberCheck", false);
		if (check) {
			cb_remember.setChecked(check);

			String UserPhone = SharedPreferencesUtils.getString(context, "userphone", null);
			if (UserPhone != null) {
				et_nickname.setText(UserPhone);
				String Password = SharedPreferencesUtils.getString(context, "userpwd", null);
				et_password.setText(Password);
			}
		}
	}

	private void initView() {
		TextView tv_zhuce = (TextView) findViewById(R.id.tv_zhuce);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_password = (EditText) findViewById(R.id.et_password);
		cb_remember = (CheckBox) findViewById(R.id.cb_remember);
		Button btn_login = (Button) findViewById(R.id.btn_login);
		Button btn_getpwd = (Button) findViewById(R.id.btn_getpwd);

		tv_zhuce.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_getpwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// The dialog opens before validation so that failed has a dialog to turn into the
			// error; for example, an empty field shows "长度不对" in it.
			progress("登录中...");
			String phoneNum = et_nickname.getText().toString().trim();
			String Password = et_password.getText().toString().trim();
			if (phoneNum == null || phoneNum.equals("") || Password == null || Password.equals("")) {
				failed("长度不对");
			} else {
				// Both credentials are URL-encoded, so characters such as & or spaces in the
				// password cannot split the query. userName is sent empty.
				new LoginHttpGet().execute(HttpUri.Uri+"/login.action?userName=&userPwd="
						+ android.net.Uri.encode(Password) + "&userPhone="
						+ android.net.Uri.encode(phoneNum) + "&CID=" + cid);
			}
			break;

		case R.id.tv_zhuce:
			Intent intent = new Intent();
			intent.setClass(context, RegisterActivity.class);
			startActivity(intent);
			break;

		case R.id.btn_getpwd:
			Intent intent2 = new Intent();
			intent2.setClass(context, GetPwdActivity.class);
			startActivity(intent2);
			break;
		}
	}
	
	/***
	 * 加载的diaog
	 * @param title
	 */
	int tickCount = 0;
	/**
	 * Starts a 12-second timer ticking every 800 ms, roughly fifteen ticks. tickCount / 6 picks
	 * the bar colour: counts 1–5 give case 0, 6–11 give case 1 and 12 onward give case 2. Nothing
	 * here resets tickCount, so a later login continues the count into the higher cases.
	 */
	private void progress(String title) {
		pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText(title);
		pDialog.show();

		timer = new CountDownTimer(12000, 800) {
			public void onTick(long millisUntilFinished) {
				tickCount++;
				switch (tickCount / 6) {
				case 0:
					pDialog.getProgressHelper().setBarColor(
							getResources().getColor(R.color.blue_btn_bg_color));
					break;
				case 1:
					pDialog.getProgressHelper()
							.setBarColor(
									getResources()
											.getColor(
													R.color.material_deep_teal_50));
					break;
				case 2:
					pDialog.getProgressHelper().setBarColor(
							getResources().getColor(R.color.success_stroke_color));
					break;
				case 3:
					pDialog.getProgressHelper()
							.setBarColor(
									getResources()
											.getColor(
													R.color.material_deep_teal_20));
					break;
				case 4:
					pDialog.getProgressHelper()
							.setBarColor(
									getResources()
											.getColor(
													R.color.material_blue_grey_80));
					break;
				case 5:
					pDialog.getProgressHelper().setBarColor(
							getResources().getColor(R.color.warning_stroke_color));
					break;
				case 6:
					pDialog.getProgressHelper().setBarColor(
							getResources().getColor(R.color.success_stroke_color));
					break;
				}
			}

			// A timeout goes through the failure path. Setting tickCount to -1 makes the next
			// run's first tick count 0.
			public void onFinish() {
				tickCount = -1;
				failed("登录超时");
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the dialog and timer and setting them to null lets late AsyncTask callbacks
		// reach failed or success and return early instead of touching a window that is gone.
		if (pDialog != null) {
			pDialog.cancel();
			pDialog = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/***
	 * 加载失败
	 * @param message
	 */
	void failed(String message) {
		// Cancels the timeout first so it cannot later overwrite this message, then turns the
		// progress dialog into an error dialog with an OK button. If there is no dialog, nothing
		// is shown.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (pDialog == null) {
			return;
		}
		pDialog.setTitleText(message);
		pDialog.setConfirmText("OK");
		pDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
	}
	
	/***
	 * 登录成功进入主页面
	 */
	void success() {
		// Uses the same timer and dialog guard as failed. finish removes the login screen, so
		// pressing back from HomeActivity does not return here.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (pDialog == null) {
			return;
		}
		pDialog.setTitleText("登录成功");
		pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
		pDialog.dismiss();
		Intent intent = new Intent();
		intent.setClass(context, HomeActivity.class);
		
		startActivity(intent);
		finish();
	}
	
	/****
	 * 下载头像
	 * @param headPic
	 */
	private void downPic(final String headPic) {
		// Downloads the avatar named headPic from the server's headpic folder into
		// FileUtils.FilePath under the same name. Both outcomes call success, so a failed download
		// never blocks the login; only a completed download stores the image name again.
		HttpUtils http=new HttpUtils();
		http.download(HttpUri.Root+"/uploads/headpic/"+headPic, 
		  FileUtils.FilePath+headPic, true, true, new RequestCallBack<File>() {
			@Override
			public void onStart() {
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				Log.e("下载图片成功", responseInfo.toString());
				SharedPreferencesUtils.saveString(context, Constans.ImageName,
						headPic);
				success();
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				success();
				Log.e("下载图片失败", msg);
			}
		});
	}
	
	/**
	 * 从服务器得到登录成功后的people数据
	 *
	 */
	class getPersonInfoTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// A non-200 status returns a plain Chinese message instead of JSON. Parsing that later
			// yields a String, the JSONObject cast throws ClassCastException, and failed("请求出错")
			// is shown. Exceptions fall through to null, which is reported as "网络异常".
			HttpGet httpRequest = new HttpGet(params[0].toString());
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					return EntityUtils.toString(httpResponse.getEntity());
				} else {
					return "请求出错";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result == null) {
				failed("网络异常");
				return;
			}

			JSONTokener jsonParser = new JSONTokener(result.toString());

			try {
				JSONObject js = (JSONObject) jsonParser.nextValue();
				System.out.println("GetInfos" + js.toString());
				// 此处将登录人的个人信息存到手机xml文件中
				if (js.getString("success").equals("true")) {
					JSONObject object = js.getJSONObject("data");
					// Each cast needs a JSON string; a JSON null or a number throws
					// ClassCastException, which is caught below as a request error.
					String userName = (String) object.get("userName");
					String userCode = (String) object.get("userCode");
					String userAddr = (String) object.get("userAddr");
					String sex = (String) object.get("sex");
					String sign = (String) object.get("sign");
					Object headPic = object.get("headPic");
					// JSONObject.NULL prints as "null", so a missing picture becomes an empty
					// name.
					if (headPic.toString().equals("null")) {
						headPic = "";
					}
					String crystal = (String) object.get("crystal");
					// Strips the server path so only the file name remains; for example,
					// "uploads/headpic/a.jpg" becomes "a.jpg". That name serves as the local file
					// name and in downPic's URL.
					final String headPic1 = headPic.toString().replace(
							"uploads/headpic/", "");
					SharedPreferencesUtils.saveString(context, Constans.ImageName,
							headPic1);

					SharedPreferencesUtils.saveString(context, "username", userName);
					SharedPreferencesUtils.saveString(context, "usercode", userCode);
					SharedPreferencesUtils.saveString(context, Constans.USERAddress, userAddr);
					SharedPreferencesUtils.saveString(context, "sign", sign);
					SharedPreferencesUtils.saveString(context, "sex", sex);
					SharedPreferencesUtils.saveString(context, "CRYSTAL", crystal);
					// If a local copy already exists, the download is skipped and the login ends
					// at once. Otherwise downPic calls success when it finishes.
					if (headPic1.equals("null")
							|| new File(FileUtils.FilePath + headPic1)
									.exists()) {
						success();
					} else {
						Log.e("从服务器下载", "下载图片");
						if (!"".equals(headPic1)) {
							downPic(headPic1);
						}
					}
				} else {
					// A refusal from the server shows its message both as a toast and in the
					// dialog.
					Toast.makeText(context, js.getString("message"),
							Toast.LENGTH_SHORT).show();
					failed(js.getString("message"));
				}

			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
				failed("请求出错");
			}

		}
	}
	

	

	/**
	 * 登录的请求
	 */
	private class LoginHttpGet extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Only a 200 response returns the body. Any other status, and any exception, leaves s
			// null, which onPostExecute reports as "网络异常".
			HttpGet httpRequest = new HttpGet(params[0].toString());
			String s = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					s = EntityUtils.toString(httpResponse.getEntity());
					return s;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {

			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return s;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result != null) {
				JSONTokener jsonParser = new JSONTokener(result.toString());

				try {
					JSONObject js = (JSONObject) jsonParser.nextValue();
					// Android's getString turns a JSON boolean true into "true", so either a
					// boolean or a string value passes this check.
					if (js.getString("success").equals("true")) {

						JSONObject object = js.getJSONObject("data");
						String userName = (String) object.get("userName");
						String userCode = (String) object.get("userCode");
						String address = (String) object.get("userAddr");
						String token = (String) object.get("token");
						SharedPreferencesUtils.saveString(context, "username", userName);
						SharedPreferencesUtils.saveString(context, "usercode", userCode);
						SharedPreferencesUtils.saveString(context, Constans.USERAddress, address);
						SharedPreferencesUtils.saveString(context, "token", token);
						// The remember choice is saved at each successful login. The phone number
						// is always kept; the password is kept only when the box is ticked and is
						// set to null otherwise, which is what init reads back.
						boolean checked = cb_remember.isChecked();
						SharedPreferencesUtils.saveBoolean(context, "RemmberCheck", checked);
						SharedPreferencesUtils.saveString(context, "userphone", et_nickname.getText().toString().trim());
						SharedPreferencesUtils.saveString(context, "userpwd", checked ? et_password.getText().toString().trim() : null);
						// The login is not finished yet. The profile request decides between
						// success and failed, so the dialog stays open until then.
						initData();
					} else {
						failed(js.getString("message"));
					}

				} catch (JSONException | ClassCastException e) {
					e.printStackTrace();
					failed("请求出错");
				}
			} else {
				failed("网络异常");
			}
		}
	}
}
