// Stand-in for the SMS gateway client: logs each message with its phone instead of sending it.
package com.bcloud.msg.http;

import android.util.Log;

public class HttpSender {
	public static String batchSend(String url, String account, String pswd, String mobiles, String content,
			boolean needstatus, String product, String extno) throws Exception {
		int n = 0;
		for (String phone : mobiles == null ? new String[0] : mobiles.split(",")) {
			phone = phone.trim();
			if (phone.length() > 0) {
				Log.i("HttpSender", phone + ":" + content);
				n++;
			}
		}
		return n > 0 ? "0," + n : "103,0";
	}
}
