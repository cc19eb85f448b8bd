/*
 * A ProgressDialog subclass that adds nothing beyond the context constructor.
 */
package com.selrorel.hbwaterclean.view;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgress extends ProgressDialog {
	public CustomProgress(Context context) {
		super(context);
	}
}
