// Stand-in for the chat SDK's message model.
package io.rong.imlib.model;

public class Message {
}
