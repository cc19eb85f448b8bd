/*
 * Activity that only inflates the system layout and has no other behavior or state.
 */
package com.selrorel.hbwaterclean.rong;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selrorel.hbwaterclean.R;

public class SystemActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.system);
	}
}
