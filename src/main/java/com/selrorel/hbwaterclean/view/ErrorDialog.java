/*
 * Its nested Builder inherits CustomDialog.Builder unchanged, so it builds exactly the same
 * dialogs.
 */
package com.selrorel.hbwaterclean.view;

import android.content.Context;

/** 提示框：只有标题和确定按钮的 CustomDialog */
public class ErrorDialog {

	public static class Builder extends CustomDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
