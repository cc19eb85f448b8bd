// Stand-in for the xUtils HttpUtils (download and send over Apache HttpClient).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {
	private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

	/**
	 * Returns nothing and never calls onLoading, unlike xUtils, which returns an HttpHandler and
	 * reports download progress through onLoading.
	 */
	public void download(final String url, final String target, final boolean autoResume, final boolean autoRename,
			final RequestCallBack<File> cb) {
		post(new Runnable() {
			public void run() {
				cb.onStart();
			}
		});
		new Thread() {
			@Override
			public void run() {
				File file = new File(target);
				long have = autoResume && file.isFile() ? file.length() : 0;
				DefaultHttpClient client = new DefaultHttpClient();
				boolean writing = false;
				try {
					HttpGet get = new HttpGet(url);
					if (have > 0) {
						get.addHeader("Range", "bytes=" + have + "-");
					}
					HttpResponse resp = client.execute(get);
					int code = resp.getStatusLine().getStatusCode();
					HttpEntity entity = resp.getEntity();
					if (code / 100 != 2 || entity == null) {
						failure(cb, null, "HTTP " + code + " " + url);
						return;
					}
					boolean append = have > 0 && code == 206;
					File dir = file.getAbsoluteFile().getParentFile();
					if (dir != null) {
						dir.mkdirs();
					}
					writing = true;
					InputStream in = entity.getContent();
					OutputStream out = new FileOutputStream(file, append);
					try {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) != -1;) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
					Header cd = resp.getFirstHeader("Content-Disposition");
					Matcher m = cd == null ? null : FILENAME.matcher(cd.getValue());
					if (autoRename && m != null && m.find()) {
						File renamed = new File(file.getAbsoluteFile().getParentFile(), new File(m.group(1).trim()).getName());
						if (file.renameTo(renamed)) {
							file = renamed;
						}
					}
					final File done = file;
					post(new Runnable() {
						public void run() {
							cb.onSuccess(new ResponseInfo<File>(done));
						}
					});
				} catch (Exception e) {
					if (writing && !autoResume) {
						file.delete();
					}
					failure(cb, e, String.valueOf(e));
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * Also returns nothing, where xUtils returns an HttpHandler that can cancel the request.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> cb) {
		post(new Runnable() {
			public void run() {
				cb.onStart();
			}
		});
		new Thread() {
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpUriRequest req;
					if (method == HttpRequest.HttpMethod.POST) {
						HttpPost post = new HttpPost(url);
						MultipartEntityBuilder b = MultipartEntityBuilder.create()
								.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(Consts.UTF_8);
						if (params != null) {
							for (Object[] p : params.getParts()) {
								if (p[1] instanceof File) {
									b.addBinaryBody((String) p[0], (File) p[1]);
								} else {
									b.addTextBody((String) p[0], String.valueOf(p[1]),
											ContentType.create("text/plain", Consts.UTF_8));
								}
							}
						}
						post.setEntity(b.build());
						req = post;
					} else {
						req = new HttpGet(url);
					}
					HttpResponse resp = client.execute(req);
					int code = resp.getStatusLine().getStatusCode();
					final String body = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
					if (code / 100 != 2) {
						failure(cb, null, "HTTP " + code + " " + body);
						return;
					}
					post(new Runnable() {
						public void run() {
							cb.onSuccess(new ResponseInfo<String>(body));
						}
					});
				} catch (Exception e) {
					failure(cb, e, String.valueOf(e));
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	private static void failure(final RequestCallBack<?> cb, final Throwable cause, final String msg) {
		post(new Runnable() {
			public void run() {
				cb.onFailure(new HttpException(msg, cause), msg);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
