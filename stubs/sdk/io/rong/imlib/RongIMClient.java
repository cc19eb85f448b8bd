// Stand-in for the chat SDK's client (its connection-status listener only).
package io.rong.imlib;

public class RongIMClient {
	public interface ConnectionStatusListener {
		void onChanged(ConnectionStatus status);

		enum ConnectionStatus {
			CONNECTED, DISCONNECTED, CONNECTING, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
		}
	}
}
