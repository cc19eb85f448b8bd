/*
 * Lets the user take a photo or pick one from the gallery, and stores the image under
 * FileUtils.FilePath with a new name. The camera writes straight to that file through
 * EXTRA_OUTPUT, while a gallery image is copied there in onActivityResult. On success the file
 * name is returned in the "imageName" extra with RESULT_OK. Every result closes the activity.
 */
package com.selrorel.hbwaterclean;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.selrorel.hbwaterclean.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择头像:拍照或相册,图片存到FileUtils.FilePath下,返回文件名
 */
public class Dialog_PhoneActivity extends Activity implements View.OnClickListener {

	private static final int CAMERA = 1, GALLERY = 2;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_phone);
		findViewById(R.id.bt_camera).setOnClickListener(this);
		findViewById(R.id.bt_gallery).setOnClickListener(this);
		findViewById(R.id.bt_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_cancel) {
			finish();
			return;
		}
		// The current time in milliseconds plus ".jpg" gives each pick a fresh file name, which
		// onActivityResult reads back.
		name = System.currentTimeMillis() + ".jpg";
		if (v.getId() == R.id.bt_camera) {
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(FileUtils.FilePath + name)));
			startActivityForResult(camera, CAMERA);
		} else {
			Intent gallery = new Intent(Intent.ACTION_PICK);
			gallery.setType("image/*");
			startActivityForResult(gallery, GALLERY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker skips setResult, so the caller receives the default
		// cancelled result.
		if (resultCode == RESULT_OK) {
			try {
				if (requestCode == GALLERY) {
					// Copies the picked content in 4096-byte chunks until read returns -1.
					InputStream in = getContentResolver().openInputStream(data.getData());
					OutputStream out = new FileOutputStream(FileUtils.FilePath + name);
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				}
				// For the camera there is nothing to copy, because the capture app already wrote
				// the file.
				setResult(RESULT_OK, new Intent().putExtra("imageName", name));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
