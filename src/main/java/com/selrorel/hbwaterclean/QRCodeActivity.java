/*
 * Builds an invite link from HttpUri.Root and the saved user code, and renders it as a 400×400 QR
 * bitmap in the ImageView. It also writes a PNG copy to FileUtils.FilePath under a name derived
 * from the username. The share button passes the link and username to ShareUtils.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selrorel.hbwaterclean.http.HttpUri;
import com.selrorel.hbwaterclean.http.SharedPreferencesUtils;
import com.selrorel.hbwaterclean.rong.App;
import com.selrorel.hbwaterclean.utils.FileUtils;
import com.selrorel.hbwaterclean.utils.ShareUtils;
import com.selrorel.hbwaterclean.utils.SystemBarUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 我的二维码:邀请注册的链接
 */
public class QRCodeActivity extends Activity implements View.OnClickListener {

	private String link;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		App.getInstance().addActivity(this);
		SystemBarUtils.initSystemBar(this, R.color.title_bg);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.bt_share).setOnClickListener(this);
		username = SharedPreferencesUtils.getString(this, "username", "");
		link = HttpUri.Root + "/register.jsp?inviteCode="
				+ SharedPreferencesUtils.getString(this, "usercode", "");
		try {
			// The matrix holds one boolean per pixel, where true marks a dark module.
			BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 400, 400);
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Pixels are stored row by row, so with w = 400 the point (3, 2) lands at
					// index 2·400 + 3 = 803.
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			((ImageView) findViewById(R.id.iv_qrcode)).setImageBitmap(bitmap);
			// With no saved username the file name is just the fixed suffix.
			FileOutputStream out = new FileOutputStream(FileUtils.FilePath + username + "的服乐优二维码.png");
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (WriterException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.bt_share:
			ShareUtils.Share(this, link, username);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}
}
