/*
 * Sends a buy-plan request as soon as the screen opens, built from the saved user code and the
 * planCode extra. The server's message is then shown in a dialog whose button closes the screen.
 * When the server reports success, the stored personal info is refreshed through PersonInfoUtils
 * before the dialog appears.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.selrorel.hbwaterclean.domain.SendMessage;
import com.selrorel.hbwaterclean.http.HttpGetTask;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.PersonInfoUtils;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;
import com.selrorel.hbwaterclean.view.ErrorDialog;

/**
 * 购买套餐
 */
public class BuyMealActivity extends Activity {

	/**
	 * The activity itself, kept so the inner task can build toasts and dialogs.
	 */
	private BuyMealActivity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_meal);
		context = this;
		App.getInstance().addActivity(this);
		SystemBarUtils.initSystemBar(context, R.color.title_bg);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String usercode = SharedPreferencesUtils.getString(context, "usercode", "");
		String planCode = getIntent().getStringExtra("planCode");
		// Only planCode is URL-encoded; the user code is appended as stored, which is an empty
		// string when none was saved.
		new BuyPlanHttpGet().execute(HttpUri.Uri + "/buyPlan.action?userCode="
				+ usercode + "&planCode=" + Uri.encode(planCode));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}

	private class BuyPlanHttpGet extends HttpGetTask {

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Null comes from HttpGetTask on an IO failure or a non-200 status.
			if (result == null) {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			SendMessage sm = null;
			try {
				sm = new Gson().fromJson(result.toString(), SendMessage.class);
			} catch (JsonSyntaxException e) {
			}
			// Gson also yields null for an empty body, so malformed and empty replies both end
			// here.
			if (sm == null) {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			if (sm.isSuccess()) {
				PersonInfoUtils.getInfos(context);
			}
			// The dialog appears for failures too, with the server message as its title, and
			// confirming it closes the screen.
			ErrorDialog.Builder errbuilder = new ErrorDialog.Builder(context);
			errbuilder.setTitle(sm.getMessage());
			errbuilder.setPositiveButton("我知道了",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			errbuilder.create().show();
		}
	}
}
