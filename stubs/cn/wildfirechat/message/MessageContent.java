// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.message;

public abstract class MessageContent {
    public abstract MessagePayload encode();

    public abstract void decode(MessagePayload payload);
}
