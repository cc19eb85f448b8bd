/*
 * Shows the logged-in user's trade records as a paged list that can be pulled both ways. initView
 * wires the pull-to-refresh list: pulling down empties the list, resets the page counter to 1 and
 * fetches again, while pulling up fetches the page the counter points at. initData builds the
 * request URL from the stored user code and that counter and hands it to RecordHttpGet.
 * RecordHttpGet downloads in the background, then parses the JSON on the UI thread, appends rows
 * to the shared Info list, advances the counter and notifies the adapter. The Info list, the
 * counter and the adapter are shared by all of these steps.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrorel.hbwaterclean.domain.RecordInfo;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;
import com.komlin.listview.PullToRefreshBase;
import com.komlin.listview.PullToRefreshListView;

import java.io.IOException;
import java.util.LinkedList;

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

/**
 * 冲值记录界面
 *
 */
public class RecordActivity extends Activity {

	/**
	 * The activity itself, kept so the inner adapter and task can use it as a Context.
	 */
	private RecordActivity context;
	/**
	 * Page number the next request asks for. It starts at 1, goes up by one only when a page comes
	 * back with rows, and is reset to 1 on pull-down.
	 */
	private int count=1;
	private PullToRefreshListView listview;
	private RecordAdapter adapter;
	/**
	 * Rows that back RecordAdapter, in the order the server returned them across all loaded pages.
	 */
	private LinkedList<RecordInfo> Info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recoder);
		context = this;
		// Adds this screen to App's activity list; onDestroy takes it out again.
		App.getInstance().addActivity(this);
		SystemBarUtils.initSystemBar(context, R.color.title_bg);
		initView();
	}

	private void initView() {
		
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		Info = new LinkedList<RecordInfo>();
		listview = (PullToRefreshListView) findViewById(R.id.listview);
		// BOTH turns on both callbacks below: pull-down reloads from the start and pull-up loads
		// more.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 更新显示的label

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近更新:" + label);
				listview.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");
				listview.getLoadingLayoutProxy().setPullLabel("下拉刷新");
				listview.getLoadingLayoutProxy()
						.setReleaseLabel("释放开始加载");
				// Clearing and notifying first removes the old rows from the screen at once. count
				// must be back to 1 before initData, because initData reads count when it builds
				// the URL.
				Info.clear();
				adapter.notifyDataSetChanged();
				count=1;
				initData();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				listview.getLoadingLayoutProxy().setRefreshingLabel("正在刷新...");
				listview.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
				listview.getLoadingLayoutProxy()
						.setReleaseLabel("释放开始刷新");
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Asks for page count. If the last page came back empty, count was not advanced,
				// so pulling up again asks for the same page.
				initData();

			}
		});

		ListView actualListView=listview.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter is created before the first initData, because onPostExecute and pull-down
		// both call notifyDataSetChanged on it.
		adapter = new RecordAdapter();
		listview.setAdapter(adapter);
		initData();
		
	}

	private void initData() {
		// The default is null, and string concatenation turns a null code into the text "null" in
		// the query.
		String usercode=SharedPreferencesUtils.getString(context, "usercode", null);
		// Example: with count at 2 the query ends in pageNum=2&orderDirection=desc. The user code
		// is inserted without URL encoding.
		new RecordHttpGet().execute(HttpUri.Uri+"/getTradeRecordList.action?userCode="+usercode+"&pageNum="+count+"&orderDirection=desc");
	}

	class RecordAdapter extends BaseAdapter {
		public int getCount() {
			return Info.size();
		}

		/**
		 * Returns null, so row data has to be read from Info by position, as getView does.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodler vh;
			// Inflates a row only when no recycled view is offered and caches its four TextViews
			// in a ViewHodler tag, so recycled rows skip findViewById.
			if (convertView == null) {
				vh = new ViewHodler();
				convertView = View.inflate(context, R.layout.item_record, null);
				vh.tv_time=(TextView) convertView.findViewById(R.id.tv_time);
				vh.tv_code=(TextView) convertView.findViewById(R.id.tv_code);
				vh.tv_price=(TextView) convertView.findViewById(R.id.tv_price);
				vh.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(vh);
			} else {
				vh=(ViewHodler) convertView.getTag();
			}
			RecordInfo rInfo=Info.get(position);
			vh.tv_time.setText(rInfo.getTime());
			vh.tv_code.setText(rInfo.getCode());
			// Appending "" turns the price into text, for example 50.0 is shown as "50.0".
			vh.tv_price.setText(rInfo.getPrice()+"");
			vh.tv_name.setText(rInfo.getName());
			
			return convertView;
		}
	}

	private class ViewHodler {
		TextView tv_time,tv_code,tv_price,tv_name;
	}

	/**
	 * 充值记录数据
	 * 
	 *
	 */
	class RecordHttpGet extends AsyncTask<Object, Object, Object> {
		/**
		 * Returns the body for HTTP 200 and the text "请求出错" for any other status. On an exception
		 * it falls through and returns null. The non-200 text is not JSON, so onPostExecute's
		 * parse fails and shows the same "请求出错" message.
		 */
		protected Object doInBackground(Object... params) {
			HttpGet httpRequest = new HttpGet(params[0].toString());
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpRequest);
				return (httpResponse.getStatusLine().getStatusCode() == 200) ? EntityUtils
						.toString(httpResponse.getEntity())
						: "请求出错";
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit path and releases the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result means the request threw, so the branch below reports a network error.
			if(result!=null){
				JSONTokener jsonParser = new JSONTokener(result.toString());  
				try {
					JSONObject js=new JSONObject(jsonParser);  
					System.out.println(js.toString());
					if(js.getString("success").equals("true")){
						JSONArray jsonArray=js.getJSONArray("data");
						int length=jsonArray.length();
						// An empty page means everything has been loaded. count stays put and the
						// user is told.
						if(length==0){
							adapter.notifyDataSetChanged();
							Toast.makeText(context, "数据已经加载完了", Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						}else{
							// Advanced before the rows are parsed, so the next pull-up asks for
							// the following page.
							count++;
							for(int i=0;i<length;i++)
							{    
							JSONObject jsObject =jsonArray.getJSONObject(i);   //从JSONArray当中获取JSONObject对象  
							String time=(String) jsObject.get("tradeTime");  
							Double money=(Double)jsObject.get("tradeMoney");   
							String code=(String) jsObject.get("tradeNo");  
							String name=(String) jsObject.get("name");  
							RecordInfo recordInfo=new RecordInfo(time, code, money,name);  
							Info.add(recordInfo);
							}
							adapter.notifyDataSetChanged();
							listview.onRefreshComplete();
						}
						
					}else{
						Toast.makeText(context, js.getString("message"), Toast.LENGTH_SHORT).show();
						listview.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "请求出错", Toast.LENGTH_SHORT).show();
					listview.onRefreshComplete();
				} 
			}else{
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				listview.onRefreshComplete();
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate.
		App.getInstance().removeActivity(this);
	}

}
