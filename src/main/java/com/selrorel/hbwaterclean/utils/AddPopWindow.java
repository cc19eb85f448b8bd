/*
 * Focusable popup showing a device code, opened below an anchor view and toggled by
 * showPopupWindow.
 */
package com.selrorel.hbwaterclean.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrorel.hbwaterclean.R;

/** 设置图标下的设备菜单 */
public class AddPopWindow extends PopupWindow {

	public AddPopWindow(Activity context, String deviceCode) {
		// The final true makes the popup focusable; its size wraps its content.
		super(View.inflate(context, R.layout.popup_device, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		((TextView) getContentView().findViewById(R.id.tv_device_code)).setText("设备编号:" + deviceCode);
		setOutsideTouchable(true);
		// A background drawable is needed for outside touches to dismiss the popup on older
		// platform versions.
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
	}

	public void showPopupWindow(View parent) {
		// A second call while the popup is showing closes it instead.
		if (!isShowing()) {
			showAsDropDown(parent);
		} else {
			dismiss();
		}
	}
}
