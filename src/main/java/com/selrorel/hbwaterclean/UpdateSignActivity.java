/*
 * Signature editor: UpdateInfoActivity keyed by "sign".
 */
package com.selrorel.hbwaterclean;

public class UpdateSignActivity extends UpdateInfoActivity {

	public UpdateSignActivity() {
		super("sign", "修改签名");
	}
}
