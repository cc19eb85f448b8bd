/*
 * Lists purchasable plans and shows the user's stored balance. On view creation it reads the
 * balance from preferences, starts a background GET for the plan list, and registers a receiver
 * for the "money" broadcast that reads the balance again. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so each created view adds exactly one
 * registration. Tapping a plan row opens a detail screen with that plan's fields passed as extras.
 */
package com.selrorel.hbwaterclean.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.selrorel.hbwaterclean.MealDetailActivity;
import com.selrorel.hbwaterclean.R;
import com.selrorel.hbwaterclean.RecordActivity;
import com.selrorel.hbwaterclean.SendActivity;
import com.selrorel.hbwaterclean.adapter.MealAdapter;
import com.selrorel.hbwaterclean.domain.YouHuiInfo;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class YouhuiFragment extends Fragment implements View.OnClickListener {
	private FragmentActivity context;
	/**
	 * The same list object is given to the adapter and filled in place when the download finishes;
	 * notifyDataSetChanged makes the rows appear.
	 */
	private ArrayList<YouHuiInfo.DataEntity> list;
	private MealAdapter adapter;
	private String UserCode;
	private TextView tv_send;
	private TextView tv_money;
	private MoneyBroadcastReceiver mb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_youhui, container, false);
		context = getActivity();
		initView(view);
		UserCode = SharedPreferencesUtils.getString(getActivity(),
				"usercode", null);
		InitData();
		mb = new MoneyBroadcastReceiver();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("money");
		// Registered on the host activity, so it must be unregistered in onDestroyView; without
		// that the activity would keep a receiver pointing at dead views.
		context.registerReceiver(mb, intentfilter);
		return view;
	}

	private void InitData() {
		// A missing "CRYSTAL" value shows a balance of 0.
		String str = SharedPreferencesUtils.getString(context, "CRYSTAL", null);
		if (str != null) {
			tv_money.setText("当前余额:" + str);
		} else {
			tv_money.setText("当前余额:0");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_send:
			Intent intent = new Intent();
			intent.setClass(context, SendActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		context.unregisterReceiver(mb);
	}

	private void initView(View view) {
		tv_money = (TextView) view.findViewById(R.id.tv_money);
		tv_send = (TextView) view.findViewById(R.id.tv_send);
		tv_send.setOnClickListener(this);
		TextView tv_recoder = (TextView) view.findViewById(R.id.tv_recoder);
		tv_recoder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), RecordActivity.class);
				startActivity(intent);
			}
		});
		ListView listView = (ListView) view.findViewById(R.id.listview);
		list = new ArrayList<YouHuiInfo.DataEntity>();
		adapter = new MealAdapter(context, list);
		listView.setAdapter(adapter);
		// Started after the adapter is attached, so the downloaded plans go into the list the
		// adapter already holds.
		new YouHuiHttpGet().execute(HttpUri.Uri + "/getPlanList.action");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position indexes the filtered list directly. Appending "" to the
				// description makes a null one arrive as the text "null".
				YouHuiInfo.DataEntity plan = list.get(position);
				Intent intent = new Intent();
				intent.putExtra("CODE", plan.getCode());
				intent.putExtra("PRICE", plan.getPrice());
				intent.putExtra("DES", plan.getDescription() + "");
				intent.putExtra("PICURL", plan.getPicUrl());
				intent.putExtra("Name", plan.getName());
				intent.setClass(context, MealDetailActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Same pattern as the sex update: a non-200 status or an I/O failure yields null, which the UI
	 * step reports with a toast.
	 */
	private class YouHuiHttpGet extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			String result = null;
			// 第一步：创建HttpGet对象
			HttpGet httpRequest = new HttpGet(params[0].toString());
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
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// When the download fails, the list stays empty and a message is shown.
			if (result != null) {
				Gson gson = new Gson();
				Log.e("youhuiFragment", result.toString());
				YouHuiInfo youHuiInfo = null;
				try {
					// Malformed JSON is swallowed and leaves youHuiInfo null, which falls into the
					// same toast as a failed download.
					youHuiInfo = gson.fromJson(result.toString(),
							YouHuiInfo.class);
				} catch (JsonSyntaxException e) {
				}
				if (youHuiInfo == null) {
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
					return;
				}
				List<YouHuiInfo.DataEntity> lists = youHuiInfo.getData();
				for (YouHuiInfo.DataEntity e : lists) {
					// Plans whose code is "DEFAULT" are left out of the displayed list.
					if (!e.getCode().equals("DEFAULT")) {
						list.add(e);
					}
				}
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class MoneyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter only carries "money", and the balance is read through the receiver's own
			// context argument.
			if (intent.getAction().equals("money")) {
				String str = SharedPreferencesUtils.getString(context,
						"CRYSTAL", null);
				if (str != null) {
					tv_money.setText("水晶币:" + str);
				} else {
					tv_money.setText("水晶币:0");
				}
			}
		}
	}
}
