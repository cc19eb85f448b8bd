/*
 * Connects RongIM to app services: user profiles come from the server over HTTP, and location
 * requests start SOSOLocationActivity. Both providers are registered only in the constructor,
 * which runs when init first builds the single instance. When RongIM asks for a user, findUserById
 * sends a GET with the user code. getUserInfoFromInputStream then turns the JSON reply into a
 * UserInfo, or the lookup yields null on any failure. The location provider stores RongIM's
 * callback on the instance, where getLastLocationCallback hands it to whoever later has a result.
 */
package com.selrorel.hbwaterclean.rong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selrorel.hbwaterclean.http.HttpUri;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RongEvent {
    private Context mContext;
    /**
     * This connection is shared by all findUserById calls. Each call replaces it and disconnects
     * it in its finally block.
     */
    private HttpURLConnection conn;
    private RongIM.LocationProvider.LocationCallback mLastLocationCallback;

    private static RongEvent rongEvent;

    /**
     * The first context passed is kept. Later calls return the existing instance and ignore their
     * argument.
     */
    public static RongEvent init(Context context) {
        if (rongEvent == null)
            rongEvent = new RongEvent(context);
        return rongEvent;
    }

    private RongEvent(Context context) {
        mContext = context;

        RongIM.setLocationProvider(new LocationProvider());
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String s) {
                Log.e("UserInfoProvider", s);
                // RongIM's user id is sent to the server as its userCode.
                return findUserById(s);

            }

        }, true);
    }

    /*
     *@param
     *  s usercode
     * return UserInfo
     */
    private UserInfo findUserById(String s) {
        try {
            // URL-encoding stops characters such as spaces or & in the code from breaking the
            // query string.
            String urlstr = HttpUri.Uri + "/getUserInfo.action?userCode=" + URLEncoder.encode(s, "UTF-8");
            URL url = new URL(urlstr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The connection waits up to 10 s to connect and 5 s per read. A timeout surfaces as
            // an IOException, is printed, and ends in null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(5000);
            conn.connect();
            // Replies other than 200 skip parsing and reach the final return null.
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                // The finally block still runs after this return, so the connection is
                // disconnected once the body has been parsed.
                return getUserInfoFromInputStream(is);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }


	/*********
	 * 解析服务器返回的用户信息
	 * @return
	 * @throws Exception
     */

	private static UserInfo getUserInfoFromInputStream(InputStream is)
            throws Exception {
        // The whole body is read in 1 KB chunks before parsing. toString() decodes it with the
        // platform default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len = -1;
        while ((len = is.read(buff)) != -1) {
            baos.write(buff, 0, len);
        }
		String html = baos.toString();
		JSONTokener jsonParser = new JSONTokener(html);
		JSONObject js;
		try {
			// A top-level value that isn't an object throws ClassCastException. That exception is
			// caught in findUserById, which returns null.
			js = (JSONObject) jsonParser.nextValue();
			// Any "success" value other than "true" skips to return null.
			if (js.getString("success").equals("true")) {
				System.out.println(js.toString());
				JSONObject obj = js.getJSONObject("data");
				// These casts throw if the fields aren't JSON strings. That exception isn't a
				// JSONException, so it propagates to findUserById.
				String userName = (String) obj.get("userName");
				String userCode = (String) obj.get("userCode");
				Object headUrl = obj.get("headPic");

				// A JSON null for headPic prints as "null", so that case uses a fixed avatar path
				// under Root. Otherwise headPic is appended: for example, "uploads/a.jpg" gives
				// Root + "/uploads/a.jpg".
				if (headUrl.toString().equals("null")){
					return new UserInfo(userCode, userName, Uri.parse(HttpUri.Root + "/uploads/headpic/123456789.jpeg"));

				}else {
					return new UserInfo(userCode, userName, Uri.parse(HttpUri.Root + "/" + headUrl));
				}



			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
}

    class LocationProvider implements RongIM.LocationProvider {
        @Override
        public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback locationCallback) {
            // The callback is stored before the launch, so the started screen can later fetch it
            // through getLastLocationCallback.
            setLastLocationCallback(locationCallback);
            Intent intent = new Intent(context, SOSOLocationActivity.class);
            // NEW_TASK lets startActivity succeed when the given context isn't an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
        return mLastLocationCallback;
    }

    public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
        this.mLastLocationCallback = lastLocationCallback;
    }
}
