/*
 * Nickname editor: UpdateInfoActivity keyed by "username".
 */
package com.selrorel.hbwaterclean;

public class UpdateNameActivity extends UpdateInfoActivity {

	public UpdateNameActivity() {
		super("username", "修改昵称");
	}
}
