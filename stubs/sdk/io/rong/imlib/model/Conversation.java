// Stand-in for the chat SDK's conversation model (its type enum only).
package io.rong.imlib.model;

public class Conversation {
	public enum ConversationType {
		PRIVATE, SYSTEM
	}
}
