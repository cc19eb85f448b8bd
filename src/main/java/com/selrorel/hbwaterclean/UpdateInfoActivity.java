/*
 * Shared edit screen whose subclass constructor fixes the preference key and the title. It shows
 * the saved value for that key. On save it sends all five profile fields to setUserInfo, taking
 * the edited one from the input and the rest from preferences. When the server confirms, it stores
 * the new value locally, sets RESULT_OK and closes; otherwise it toasts the server message.
 * Subclasses need a public no-argument constructor, because the system instantiates activities
 * that way.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorel.hbwaterclean.http.HttpGetTask;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.Constans;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 修改昵称、地址、签名共用的界面,子类只给出保存的key和标题
 */
public abstract class UpdateInfoActivity extends Activity implements View.OnClickListener {

	private final String key;
	private final String title;
	private EditText et_value;
	/**
	 * The trimmed input, kept until the reply arrives so that the value saved locally is the one
	 * that was sent.
	 */
	private String value;

	protected UpdateInfoActivity(String key, String title) {
		this.key = key;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_info);
		App.getInstance().addActivity(this);
		SystemBarUtils.initSystemBar(this, R.color.title_bg);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		et_value = (EditText) findViewById(R.id.et_value);
		et_value.setText(SharedPreferencesUtils.getString(this, key, ""));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.bt_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bt_save:
			value = et_value.getText().toString().trim();
			// Input made only of whitespace counts as empty and sends nothing.
			if (value.length() == 0) {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			new SetInfoHttpGet().execute(HttpUri.Uri
					+ "/setUserInfo.action?userCode=" + field("usercode")
					+ "&userName=" + field("username") + "&userAddr="
					+ field(Constans.USERAddress) + "&sex=" + field("sex")
					+ "&sign=" + field("sign"));
			break;
		}
	}

	/**
	 * 本界面修改的字段取输入的值,其余取已保存的值
	 */
	private String field(String k) {
		// A key that was never saved gives null, which String.valueOf turns into the text "null"
		// before encoding.
		String v = k.equals(key) ? value : SharedPreferencesUtils.getString(this, k, null);
		try {
			// URL-encodes as UTF-8, e.g. a space becomes "+".
			return URLEncoder.encode(String.valueOf(v), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			return "";
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}

	private class SetInfoHttpGet extends HttpGetTask {

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(UpdateInfoActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONTokener jsonParser = new JSONTokener(result.toString());
			try {
				JSONObject js = (JSONObject) jsonParser.nextValue();
				if (js.getString("success").equals("true")) {
					// The preference is only updated after the server accepts the change.
					SharedPreferencesUtils.saveString(UpdateInfoActivity.this, key, value);
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(UpdateInfoActivity.this, js.getString("message"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
