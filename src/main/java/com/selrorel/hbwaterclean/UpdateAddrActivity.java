/*
 * Address editor: UpdateInfoActivity keyed by Constans.USERAddress.
 */
package com.selrorel.hbwaterclean;

import com.selrorel.hbwaterclean.utils.Constans;

public class UpdateAddrActivity extends UpdateInfoActivity {

	public UpdateAddrActivity() {
		super(Constans.USERAddress, "修改地址");
	}
}
