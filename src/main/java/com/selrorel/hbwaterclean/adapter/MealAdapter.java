/*
 * List adapter over plan entries; each row shows the name, the price with a fixed currency suffix,
 * and the description. The list passed in must be non-null, since getCount calls size on it
 * directly.
 */
package com.selrorel.hbwaterclean.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrorel.hbwaterclean.R;
import com.selrorel.hbwaterclean.domain.YouHuiInfo;

import java.util.List;

public class MealAdapter extends BaseAdapter {
	private Context context;
	private List<YouHuiInfo.DataEntity> list;

	public MealAdapter(Context context, List<YouHuiInfo.DataEntity> list) {
		this.context = context;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Rows have no stable id; the position serves as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and a new one is inflated only when none is offered.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_meal, null);
		}
		// Views are looked up again on every call, because rows carry no cached holder.
		YouHuiInfo.DataEntity e = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_meal_name)).setText(e.getName());
		((TextView) convertView.findViewById(R.id.tv_meal_price)).setText(e.getPrice() + "水晶币");
		((TextView) convertView.findViewById(R.id.tv_meal_des)).setText(e.getDescription());
		return convertView;
	}
}
