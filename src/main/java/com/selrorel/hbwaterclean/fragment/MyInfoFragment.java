/*
 * Shows the signed-in user's profile and lets the user change it. Values saved in shared
 * preferences fill the views and are also copied into fields. Tapping a row opens an edit screen,
 * a picker, a dialog, or logs the user out. Edit screens are started for a result, and
 * onActivityResult reads the saved value back into both the field and the view. The cached name,
 * address, sign and user code are resent with every sex change, so they must be current before the
 * sex dialog is used. A new avatar is uploaded as a multipart POST; a sex change is sent as a GET
 * on a background task.
 */
package com.selrorel.hbwaterclean.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.selrorel.hbwaterclean.AboutActivity;
import com.selrorel.hbwaterclean.Dialog_PhoneActivity;
import com.selrorel.hbwaterclean.LoginActivity;
import com.selrorel.hbwaterclean.QRCodeActivity;
import com.selrorel.hbwaterclean.R;
import com.selrorel.hbwaterclean.UpdateAddrActivity;
import com.selrorel.hbwaterclean.UpdateNameActivity;
import com.selrorel.hbwaterclean.UpdateSignActivity;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.utils.Constans;
import com.selrorel.hbwaterclean.utils.FileUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import io.rong.imkit.RongIM;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyInfoFragment extends Fragment implements View.OnClickListener {
	private ImageView iv_pic;
	private FragmentActivity context;
	/**
	 * Request codes for the edit screens; the avatar picker uses the literal 1, so these start at
	 * 2 to keep the cases in onActivityResult apart.
	 */
	private static final int UPDATE_NICK = 2;
	private static final int UPDATE_ADDR = 3;
	private static final int UPDATE_SIGN = 4;
	private TextView account, tv_address, tv_sign, tv_sex;
	private TextView mobile;
	/**
	 * Cached copies of the stored profile values; showSexDialog builds its update URL from them,
	 * so they are refreshed whenever an edit screen returns.
	 */
	private String name, address, usersign, usersex, userCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myinfo, container, false);
		context = getActivity();
		// initView must run before initData, because initData writes into the views that initView
		// looks up.
		initView(view);
		initData();
		return view;
	}

	private void initData() {
		userCode = SharedPreferencesUtils.getString(getActivity(), "usercode",
				null);
		name = SharedPreferencesUtils.getString(getActivity(), "username",
				null);
		address = SharedPreferencesUtils.getString(getActivity(),
				Constans.USERAddress, null);
		usersign = SharedPreferencesUtils.getString(getActivity(), "sign", null);
		usersex = SharedPreferencesUtils.getString(getActivity(), "sex", null);
		// An unset sex (missing, or "" from the server) shows the "未设置" placeholder. Sign, phone
		// and name keep the layout's default text when unset.
		if (usersex != null && !"".equals(usersex)) {
			tv_sex.setText(usersex);
		} else {
			tv_sex.setText("未设置");
		}
		if (usersign != null) {
			tv_sign.setText(usersign);
		}
		// Unlike the other fields, the address is set without a null check, so a missing address
		// shows as empty text instead of the layout's default.
		tv_address.setText(address);
		String UserPhone = SharedPreferencesUtils.getString(getActivity(),
				"userphone", null);
		if (UserPhone != null) {
			mobile.setText(UserPhone);
		}
		if (name != null) {
			account.setText(name);
		}
		String imagename = SharedPreferencesUtils.getString(getActivity(),
				Constans.ImageName, null);
		// No image is decoded when no name is stored; if the file is gone, decodeFile returns null
		// and the view is cleared.
		if (imagename != null && !"".equals(imagename)) {
			Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.FilePath
					+ imagename);
			iv_pic.setImageBitmap(bitmap); // 设置到ImageView上
		}
	}

	private void initView(View view) {
		iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
		account = (TextView) view.findViewById(R.id.account);
		tv_address = (TextView) view.findViewById(R.id.tv_address);
		tv_sign = (TextView) view.findViewById(R.id.tv_sign);
		tv_sex = (TextView) view.findViewById(R.id.tv_sex);
		mobile = (TextView) view.findViewById(R.id.mobile);
		RelativeLayout rl_exit = (RelativeLayout) view
				.findViewById(R.id.rl_exit);
		RelativeLayout rl_updatename = (RelativeLayout) view
				.findViewById(R.id.rl_updatename);
		RelativeLayout rl_sex = (RelativeLayout) view.findViewById(R.id.rl_sex);
		RelativeLayout re_avatar = (RelativeLayout) view
				.findViewById(R.id.re_avatar);
		RelativeLayout rl_address = (RelativeLayout) view
				.findViewById(R.id.rl_address);
		RelativeLayout rl_sign = (RelativeLayout) view
				.findViewById(R.id.rl_sign);
		rl_sex.setOnClickListener(this);
		rl_exit.setOnClickListener(this);
		rl_sign.setOnClickListener(this);
		re_avatar.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_updatename.setOnClickListener(this);
		RelativeLayout about = (RelativeLayout) view.findViewById(R.id.about);
		RelativeLayout iv_code = (RelativeLayout) view.findViewById(R.id.iv_code);
		about.setOnClickListener(this);
		iv_code.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.re_avatar:
			Intent intent = new Intent();
			intent.setClass(context, Dialog_PhoneActivity.class);
			// Request code 1 matches the first case in onActivityResult, which expects an
			// "imageName" extra naming a file under FileUtils.FilePath.
			startActivityForResult(intent, 1);
			// Gives the picker its enter animation; 0 means this screen gets no exit animation.
			context.overridePendingTransition(R.anim.dialog_phone_enter, 0);

			break;
		case R.id.iv_code:
			Intent intent_code = new Intent();
			intent_code.setClass(getActivity(), QRCodeActivity.class);
			startActivity(intent_code);
			break;
		case R.id.about:
			Intent intent_about = new Intent();
			intent_about.setClass(getActivity(), AboutActivity.class);
			startActivity(intent_about);
			break;
		case R.id.rl_updatename:
			Intent intent_updatenickname = new Intent();
			intent_updatenickname.setClass(getActivity(),
					UpdateNameActivity.class);
			startActivityForResult(intent_updatenickname, UPDATE_NICK);
			break;
		case R.id.rl_sex:
			showSexDialog();
			break;
		case R.id.rl_address:
			Intent intent2_updateaddr = new Intent();
			intent2_updateaddr
					.setClass(getActivity(), UpdateAddrActivity.class);
			startActivityForResult(intent2_updateaddr, UPDATE_ADDR);
			break;
		case R.id.rl_sign:
			Intent intent_updatsig = new Intent();
			intent_updatsig.setClass(getActivity(), UpdateSignActivity.class);
			startActivityForResult(intent_updatsig, UPDATE_SIGN);
			break;
		case R.id.rl_exit:
			RongIM.getInstance().logout();
			Intent intent5 = new Intent();
			intent5.setClass(getActivity(), LoginActivity.class);
			startActivity(intent5);
			// Finishing the host activity removes the profile screen from the back stack, so Back
			// from the login screen does not return here.
			getActivity().finish();
		default:
			break;
		}
	}

	private void showSexDialog() {
		// show() comes before setContentView on the window because the dialog installs its own
		// layout when first shown, which would replace the custom one.
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口里的内容,参数1为刚才创建的LAYOUT
		window.setContentView(R.layout.alertdialog);
		LinearLayout ll_title = ((LinearLayout) window
				.findViewById(R.id.ll_title));
		ll_title.setVisibility(View.VISIBLE);
		TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
		tv_title.setText("请选择性别:");
		TextView tv_male = (TextView) window.findViewById(R.id.tv_content1);
		tv_male.setText("男");
		tv_male.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SdCardPath")
			@Override
			public void onClick(View v) {
				// The label changes at once, but the "sex" preference is only saved after the
				// server reports success.
				tv_sex.setText("男");
				// Every cached field is sent with each request, not just the sex. The second
				// argument reaches the task as params[1] and is stored if the server accepts the
				// change.
				new SetSexHttpGet().execute(HttpUri.Uri
						+ "/setUserInfo.action?userCode=" + encodeParam(userCode)
						+ "&userName=" + encodeParam(name) + "&userAddr=" + encodeParam(address)
						+ "&sex=" + encodeParam("男") + "&sign=" + encodeParam(usersign), "男");
				dlg.cancel();
			}
		});
		TextView tv_female = (TextView) window.findViewById(R.id.tv_content2);
		tv_female.setText("女");
		tv_female.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_sex.setText("女");
				new SetSexHttpGet().execute(HttpUri.Uri
						+ "/setUserInfo.action?userCode=" + encodeParam(userCode)
						+ "&userName=" + encodeParam(name) + "&userAddr=" + encodeParam(address)
						+ "&sex=" + encodeParam("女") + "&sign=" + encodeParam(usersign), "女");
				dlg.cancel();
			}
		});
	}

	/**
	 * String.valueOf turns null into the text "null", so an unset field is sent as "null".
	 * URLEncoder encodes a space as '+' and '&' as %26, so "a b&c" becomes "a+b%26c". If the
	 * encoding fails, "" is sent.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is never checked, so cancelling an edit screen still reads its value back.
		// The edit cases read from preferences, not from the returned intent.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// With no returned intent the avatar stays as it is. Otherwise the new image is shown,
			// uploaded, and its name saved, in that order.
			if (data != null) {
				String imageName = data.getStringExtra("imageName");
				Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.FilePath
						+ imageName);
				iv_pic.setImageBitmap(bitmap); // 设置到ImageView上
				updateAvatarInServer(imageName);
				UpdateUserInfo(imageName);
			}
			break;
		case UPDATE_NICK:
			String nickname = SharedPreferencesUtils.getString(context,
					"username", null);
			// The field takes the stored value even when it is null or empty, while the label
			// keeps its old text; the next sex update sends the field's value.
			name = nickname;
			if (nickname != null && !"".equals(nickname)) {
				account.setText(nickname);
			}
			break;
		case UPDATE_ADDR:
			String USERAddress = SharedPreferencesUtils.getString(context,
					Constans.USERAddress, null);
			address = USERAddress;
			if (USERAddress != null && !"".equals(USERAddress)) {
				tv_address.setText(USERAddress);
			}
			break;
		case UPDATE_SIGN:
			String usersign = SharedPreferencesUtils.getString(context, "sign",
					null);
			this.usersign = usersign;
			if (usersign != null && !"".equals(usersign)) {
				tv_sign.setText(usersign);
			}
			break;
		default:
			break;
		}
	}

	private void updateAvatarInServer(String imageName) {
		// The upload is skipped when the file is missing, though UpdateUserInfo still saves the
		// new name locally.
		File file = new File(FileUtils.FilePath + imageName);
		if (file.exists()) {
			String filePath = FileUtils.FilePath + imageName;
			uploadFile(filePath, imageName);
		}
	}

	private void uploadFile(String filePath, String imageName) {
		String uploadHost = HttpUri.Uri + "/uploadHeadPic.action";
		// The user code is read again from preferences rather than taken from the cached field.
		String usercode = SharedPreferencesUtils.getString(context, "usercode",
				null);
		RequestParams params = new RequestParams();// 创建要发送的数据
		// Multipart fields: the user code, the image file itself, and its file name.
		params.addBodyParameter("userCode", usercode);
		params.addBodyParameter("fileupload", new File(filePath));
		params.addBodyParameter("fileuploadFileName", imageName);
		uploadMethod(params, uploadHost);// 使用utils请求方法将请求所需的数据，地址和参数回调传入
	}

	// 使用xUtils上传文件方法
	public void uploadMethod(RequestParams params, String uploadHost) {

		// The response is only logged; there is no retry and nothing on screen changes after the
		// call.
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadHost, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Toast.makeText(context, responseInfo.result, Toast.LENGTH_SHORT);
						Log.e("onSuccess", responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("onFailure", msg);
					}
				});
	}

	private void UpdateUserInfo(String imageName) {
		// Saving under Constans.ImageName lets initData show this image next time. The
		// "ImageChance" broadcast tells any registered receiver to refresh.
		SharedPreferencesUtils.saveString(context, Constans.ImageName,
				imageName);
		Intent intent = new Intent();
		intent.setAction("ImageChance");
		context.sendBroadcast(intent);
	}

	/**
	 * params[0] is the full GET URL and params[1] the sex text. The background step returns the
	 * response body only for HTTP 200, and null for any other status or I/O error.
	 */
	private class SetSexHttpGet extends AsyncTask<Object, Object, Object> {
		private String sex;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Object doInBackground(Object... params) {
			String result = null;
			// 第一步：创建HttpGet对象
			HttpGet httpRequest = new HttpGet(params[0].toString());
			// Kept in a field because onPostExecute receives only the result, but must save and
			// show the chosen sex.
			sex = (String) params[1];
			// 第二步：使用HttpClient发送请求
			HttpClient httpClient = new DefaultHttpClient();

			// 第三步：请求发送成功，并得到响应
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// 判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			} finally {
				// Runs on every path, so the client's connections are released even after an
				// exception.
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {
				// 第四步：使用JSONTokener类解析JSOnObject
				JSONTokener jsonParser = new JSONTokener(result.toString());
				try {
					// Expects a JSON object whose "success" string is "true" on success, with a
					// "message" on failure. A missing key throws JSONException, which is only
					// printed.
					JSONObject js = (JSONObject) jsonParser.nextValue();
					System.out.println(js.toString());
					if (js.getString("success").equals("true")) {
						tv_sex.setText(sex);
						SharedPreferencesUtils.saveString(context, "sex",
								sex);
					} else {
						new SweetAlertDialog(context,
								SweetAlertDialog.ERROR_TYPE).setTitleText(
								js.getString("message")).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null result means a non-200 status or a failed request.
				new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("网络异常").show();
			}
		}

	}
}
