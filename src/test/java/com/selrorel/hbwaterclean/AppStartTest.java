package com.selrorel.hbwaterclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.selrorel.hbwaterclean.rong.App;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

	@Test
	public void launcherOpensTheLoginScreenInTheApp() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);
		assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
		LoginActivity a = start(LoginActivity.class, main);
		assertEquals("登录", ((android.widget.TextView) a.findViewById(R.id.btn_login)).getText().toString());
	}
}
