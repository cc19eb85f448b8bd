/*
 * Shows one meal plan passed in by intent extras, with its name, description and price in crystal
 * coins, and lets the user go back or start buying it. The activity adds itself to the App
 * instance on creation and removes itself in onDestroy. Only the plan code is passed on to
 * BuyMealActivity, under the "planCode" extra.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;

/**
 * 套餐详情
 * 
 */
public class MealDetailActivity extends Activity implements View.OnClickListener {

	private MealDetailActivity context;
	private int price;
	private String des;
	private String code;
	private String picurl;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tdetail);
		context = this;

		App.getInstance().addActivity(this);
		// 沉浸式状态栏
		SystemBarUtils.initSystemBar(context, R.color.title_bg);

		Intent intent = getIntent();
		code = intent.getStringExtra("CODE");
		// A missing "PRICE" extra shows as a price of 0.
		price = intent.getIntExtra("PRICE", 0);
		des = intent.getStringExtra("DES");
		picurl = intent.getStringExtra("PICURL");
		name = intent.getStringExtra("Name");

		initView();
	}

	private void initView() {
		TextView back = (TextView) findViewById(R.id.back);
		TextView tv_name = (TextView) findViewById(R.id.tv_name);
		TextView tv_detail = (TextView) findViewById(R.id.tv_detail);
		TextView tv_price = (TextView) findViewById(R.id.tv_price);
		tv_name.setText("套餐名称:" + name);
		tv_detail.setText("详情:" + des);
		tv_price.setText("价格:" + price + "水晶币");
		
		TextView tv_buy = (TextView) findViewById(R.id.tv_buy);

		back.setOnClickListener(this);
		tv_buy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_buy:
			Intent intent = new Intent();
			// BuyMealActivity gets the code under the key "planCode", not the "CODE" key this
			// screen was started with.
			intent.putExtra("planCode", code);
			intent.setClass(this, BuyMealActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		App.getInstance().removeActivity(this);
	}

	
}
