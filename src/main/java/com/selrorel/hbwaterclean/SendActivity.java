/*
 * Lets the user give crystals to another user, identified by phone number. When send is pressed,
 * the phone must be 11 characters and the amount must not be empty. A CustomDialog then asks for
 * the account password, and confirming passes it through MD5.getMD5 and starts
 * TransferCrystalHttpGet with the user code, phone, amount and that result. The task keeps the
 * body only for HTTP 200, maps it with Gson onto SendMessage, and shows an ErrorDialog with either
 * a success title or the server's message. When a successful transfer is acknowledged,
 * PersonInfoUtils.getInfos is called.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.selrorel.hbwaterclean.domain.SendMessage;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.MD5;
import com.selrorel.hbwaterclean.utils.PersonInfoUtils;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;
import com.selrorel.hbwaterclean.view.CustomDialog;
import com.selrorel.hbwaterclean.view.ErrorDialog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 赠送水晶界面
 *
 */
public class SendActivity extends Activity implements View.OnClickListener{

	private EditText et_phone;
	private SendActivity context;
	/**
	 * Builder for the password prompt, rebuilt on each send press.
	 */
	private CustomDialog.Builder customer;
	/**
	 * Builder for the result dialog, rebuilt for each response.
	 */
	private ErrorDialog.Builder errbuilder;
	private EditText et_num;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send);
		context=this;
		// Adds this screen to App's activity list; onDestroy removes it.
		App.getInstance().addActivity(this);
		SystemBarUtils.initSystemBar(context, R.color.title_bg);
		initView();

	}

	private void initView() {
		TextView bt_send=(TextView)findViewById(R.id.bt_send);
		TextView back=(TextView)findViewById(R.id.back);
		bt_send.setOnClickListener(this);
		back.setOnClickListener(this);
		et_phone=(EditText) findViewById(R.id.et_phone);
		et_num=(EditText) findViewById(R.id.et_num);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bt_send:
			// The default is the empty string.
			final String usercode=SharedPreferencesUtils.getString(context, "usercode", "");
			final String phone=et_phone.getText().toString();
			final String num=et_num.getText().toString();
			// Only the length is checked, not whether the characters are digits.
			if(phone!=null&&phone.length()==11){
				// The amount only has to be non-empty. It is sent as typed, URL-encoded.
				if(num!=null&&num.length()>0){
					if(usercode!=null){
						customer = new CustomDialog.Builder(context);
						customer.setTitle("请输入账户密码");
						// Inflates a layout holding one EditText and uses it as the dialog body.
						// input is final so the confirm listener can read it.
						LinearLayout lview = (LinearLayout) View.inflate(context, R.layout.edittext, null);
						final EditText input = (EditText) lview.findViewById(R.id.input);
						customer.setContentView(lview);
						customer.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										String password=input.getText().toString().trim();
										// trim never returns null, so the length test decides. An
										// empty entry closes the dialog and shows a message.
										if (password!=null&&password.length()>0) {
											// The result of MD5.getMD5 goes into the query instead
											// of the typed password.
											password=MD5.getMD5(password);
											dialog.dismiss();
											// Phone and amount are URL-encoded, while the user
											// code and the password result are inserted as they
											// are.
											new TransferCrystalHttpGet().execute(HttpUri.Uri+"/transferCrystal.action?userCode="+usercode+"&friendPhoneNumber="+Uri.encode(phone)+"&amount="+Uri.encode(num)+"&password="+password);
										
										}else{
											dialog.dismiss();
											Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
										}
									}
								});
						customer.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						customer.create().show();
					}
				}else{
					Toast.makeText(context, "请认真填写", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, "请认真填写", Toast.LENGTH_SHORT).show();
			}
		
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		App.getInstance().removeActivity(this);
	}
	
	
	/**
	 * 水晶转送
	 * 
	 *
	 */
	private class TransferCrystalHttpGet extends AsyncTask<Object, Object, Object>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			String body=null;
            HttpGet httpRequest=new HttpGet(params[0].toString());
            HttpClient httpClient=new DefaultHttpClient();   
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpRequest);
				if(httpResponse.getStatusLine().getStatusCode()==200)   
	            { 
	            	  body= EntityUtils.toString(httpResponse.getEntity()); 
	            }
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			} finally {
				// Runs on every exit path and releases the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
            return body; 
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(result!=null){
				Gson gson = new Gson();  
				Log.e("赠送", result.toString());
				SendMessage sm = null;
				try {
					// Malformed JSON leaves sm null, so the user sees the same "网络异常" message as
					// when no response came back.
					sm = gson.fromJson(result.toString(), SendMessage.class); 
				} catch (JsonSyntaxException e) {
				}
				if(sm==null){
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				}else if(sm.isSuccess()){
					errbuilder = new ErrorDialog.Builder(context);
					errbuilder.setTitle("赠送成功");
					errbuilder.setPositiveButton("我知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Runs only after the user dismisses the success dialog.
									PersonInfoUtils.getInfos(context);
								}
							});
					errbuilder.create().show();
				}else{
					errbuilder = new ErrorDialog.Builder(context);
					// Uses the server's message as the dialog title.
					errbuilder.setTitle(sm.getMessage());
					errbuilder.setPositiveButton("我知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					errbuilder.create().show();
				}
				
				
			}else{
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
