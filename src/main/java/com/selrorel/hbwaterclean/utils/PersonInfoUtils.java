/*
 * Fetches the current user's profile from the server and caches it through SharedPreferencesUtils.
 * getInfos keeps the context in a static field, reads the saved user code and starts an AsyncTask.
 * Its background step makes a blocking HTTP GET. Its UI-thread step parses the JSON, saves each
 * field under its Constans key, broadcasts the "money" action and starts downPic when the head
 * picture is not yet on disk. downPic downloads the picture into FileUtils.FilePath and saves the
 * image name again when the download succeeds.
 */
package com.selrorel.hbwaterclean.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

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

public class PersonInfoUtils {
	/**
	 * Read later by onPostExecute and by the download callback, so every pending task uses the
	 * context from the latest getInfos call.
	 */
	private static Context context;

	public static void getInfos(Context mcontext) {
		context = mcontext;

		String usercode = SharedPreferencesUtils.getString(context,
				Constans.USERCODE, null);
		new getPersonInfoTask().execute(HttpUri.Uri
				+ "/getUserInfo.action?userCode=" + usercode);

	}

	static class getPersonInfoTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// Returns the body on status 200, the fixed error text on any other status, and null
			// on an exception; the finally block shuts the client down on every path.
			HttpGet httpRequest = new HttpGet(params[0].toString());
			HttpClient httpClient = new DefaultHttpClient();

			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == 200) { // 判断是否请求成功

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

		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// A null result from a network failure leaves all saved values untouched.
			if (result != null) {
				JSONTokener jsonParser = new JSONTokener(result.toString());
				try {
					Object value = jsonParser.nextValue();
					// The fixed error text from a non-200 status is not a JSON object, so this
					// path shows a toast and saves nothing.
					if (!(value instanceof JSONObject)) {
						Toast.makeText(context, "请求出错", Toast.LENGTH_SHORT).show();
						return;
					}
					JSONObject js = (JSONObject) value;

					System.out.println("GetInfos" + js.toString());
					// A missing "success" key throws JSONException, which the catch below prints.
					if (js.getString("success").equals("true")) {
						JSONObject object = js.getJSONObject("data");
						String userName = (String) object.get("userName");
						String userCode = (String) object.get("userCode");
						String userAddr = (String) object.get("userAddr");
						String sex = (String) object.get("sex");
						String sign = (String) object.get("sign");
						Object headPic = object.get("headPic");
						// headPic is read as an Object so that a JSON null, whose text is "null",
						// becomes "" here.
						if (headPic.toString().equals("null")) {
							headPic = "";
						}
						String crystal = (String) object.get("crystal");
						// "uploads/headpic/a.png" becomes "a.png", which is both the saved name
						// and the local file name.
						String imageName = headPic.toString().replace(
								"uploads/headpic/", "");
						SharedPreferencesUtils.saveString(context,
								Constans.ImageName, imageName);
						SharedPreferencesUtils.saveString(context,
								Constans.USERNAME, userName);
						SharedPreferencesUtils.saveString(context,
								Constans.USERCODE, userCode);
						SharedPreferencesUtils.saveString(context,
								Constans.USERAddress, userAddr);
						SharedPreferencesUtils.saveString(context,
								Constans.USERSIGN, sign);
						SharedPreferencesUtils.saveString(context,
								Constans.USERSEX, sex);
						SharedPreferencesUtils.saveString(context,Constans.CRYSTAL, crystal);
						// Sent after every field is saved, so receivers read the new values.
						Intent intent =new Intent();
						intent.setAction("money");
						context.sendBroadcast(intent);

						// A download starts only when the name is neither "null" nor empty and no
						// file by that name is already in the folder.
						if (!imageName.equals("null")) {
							if (!new File(FileUtils.FilePath + imageName)
									.exists()) {

								Log.e("从服务器下载", "下载图片");
								if (!"".equals(imageName)) {
									downPic(imageName);
								}
							}
						}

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

	/**
	 * Resolves the folder and the folder plus name to canonical paths and accepts the name only if
	 * the result lies strictly inside the folder: "a.png" passes, while "../x.png" and an empty
	 * name fail, and an IOException also gives false.
	 */
	private static boolean isInsideFilePath(String imageName) {
		try {
			String base = new File(FileUtils.FilePath).getCanonicalPath();
			String target = new File(FileUtils.FilePath + imageName)
					.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void downPic(final String imageName) {
		if (!isInsideFilePath(imageName)) {
			return;
		}
		// The image is saved under the same name in FileUtils.FilePath; only onSuccess acts, and a
		// failed download is ignored.
		HttpUtils http = new HttpUtils();
		http.download(
				HttpUri.Root + "/uploads/headpic/"
						+ imageName, FileUtils.FilePath + imageName, true,// 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
				true,// 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						Log.e("下载图片成功", responseInfo.toString());
						SharedPreferencesUtils.saveString(context,
								Constans.ImageName, imageName);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

}
