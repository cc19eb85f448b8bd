/*
 * An AsyncTask that performs a GET on params[0] in the background, with a new DefaultHttpClient on
 * each run. It returns the body as a string on HTTP 200, and null for any other status or an IO
 * failure. Subclasses handle the result by overriding onPostExecute, which runs on the UI thread.
 */
package com.selrorel.hbwaterclean.http;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * GET params[0]; onPostExecute gets the body on 200, null otherwise
 */
public abstract class HttpGetTask extends AsyncTask<Object, Object, Object> {

	@Override
	protected Object doInBackground(Object... params) {
		// Only the first parameter is used, turned into a URL through toString.
		HttpGet httpRequest = new HttpGet(params[0].toString());
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client is shut down on every path, after the body has already been read into a
			// string.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
