// Stand-in for the chat SDK's UI kit: the local part (listeners, connection state, conversation screens).
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.Locale;

public class RongIM {
	public static ConversationBehaviorListener conversationBehaviorListener;
	public static UserInfoProvider userInfoProvider;
	public static LocationProvider locationProvider;
	public static RongIMClient.ConnectionStatusListener connectionStatusListener;
	public static String token;
	private static RongIM instance;

	public static synchronized void init(Context context) {
		getInstance();
	}

	public static synchronized RongIM getInstance() {
		if (instance == null) {
			instance = new RongIM();
		}
		return instance;
	}

	/**
	 * No network connection is made: any non-empty token counts as connected and the listener
	 * hears CONNECTED at once, where the SDK first connects to its server.
	 */
	public static void connect(String t) {
		token = t == null || t.length() == 0 ? null : t;
		if (token != null && connectionStatusListener != null) {
			connectionStatusListener.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
		}
	}

	public void logout() {
		token = null;
	}

	public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName() + "/conversation/" + type.name().toLowerCase(Locale.US)
				+ "?targetId=" + Uri.encode(targetId) + "&title=" + Uri.encode(title));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener l) {
		conversationBehaviorListener = l;
	}

	/**
	 * The cache flag is ignored here; the SDK uses it to keep fetched user info.
	 */
	public static void setUserInfoProvider(UserInfoProvider p, boolean cache) {
		userInfoProvider = p;
	}

	public static void setLocationProvider(LocationProvider p) {
		locationProvider = p;
	}

	public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener l) {
		connectionStatusListener = l;
	}

	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context, Conversation.ConversationType type, UserInfo userInfo);

		boolean onUserPortraitLongClick(Context context, Conversation.ConversationType type, UserInfo userInfo);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLinkClick(Context context, String link);

		boolean onMessageLongClick(Context context, View view, Message message);
	}

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface LocationProvider {
		void onStartLocation(Context context, LocationCallback callback);

		interface LocationCallback {
			void onSuccess(double latitude, double longitude, String address);

			void onFailure(String msg);
		}
	}
}
