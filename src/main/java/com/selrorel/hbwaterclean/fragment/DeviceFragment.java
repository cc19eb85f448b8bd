/*
 * Requests the user's device list from getDeviceList when the view is created, and lists the
 * device names. Tapping a row opens DetailActivity with that device's code, name and
 * masterUserCode. devices and names are kept parallel, names[i] being taken from devices[i], so a
 * row position indexes the matching JSON object.
 */
package com.selrorel.hbwaterclean.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.selrorel.hbwaterclean.DetailActivity;
import com.selrorel.hbwaterclean.R;
import com.selrorel.hbwaterclean.http.HttpGetTask;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 设备列表,点击进入设备详情
 */
public class DeviceFragment extends Fragment {
	private FragmentActivity context;
	/**
	 * Starts as an empty array and is replaced as a whole by each successful reply.
	 */
	private JSONArray devices = new JSONArray();
	/**
	 * Backing list of the adapter; it is changed in place and then announced with
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device, container, false);
		context = getActivity();
		ListView lv_device = (ListView) view.findViewById(R.id.lv_device);
		adapter = new ArrayAdapter<String>(context, R.layout.item_device,
				R.id.tv_device_name, names);
		lv_device.setAdapter(adapter);
		lv_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject d = devices.optJSONObject(position);
				Intent intent = new Intent();
				// optString returns an empty string for a missing key.
				intent.putExtra("DeviceCode", d.optString("deviceCode"));
				intent.putExtra("DeviceName", d.optString("deviceName"));
				intent.putExtra("masterUserCode", d.optString("masterUserCode"));
				intent.setClass(context, DetailActivity.class);
				startActivity(intent);
			}
		});
		// With no saved user code, the URL gets the text "null".
		String usercode = SharedPreferencesUtils.getString(context, "usercode", null);
		new DeviceListHttpGet().execute(HttpUri.Uri
				+ "/getDeviceList.action?userCode=" + usercode);
		return view;
	}

	private class DeviceListHttpGet extends HttpGetTask {

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONTokener jsonParser = new JSONTokener(result.toString());
			try {
				JSONObject js = (JSONObject) jsonParser.nextValue();
				if (js.getString("success").equals("true")) {
					devices = js.getJSONArray("data");
					// Names are rebuilt from scratch so that they stay aligned with the new array.
					names.clear();
					for (int i = 0; i < devices.length(); i++) {
						names.add((String) devices.getJSONObject(i).get("deviceName"));
					}
					adapter.notifyDataSetChanged();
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
