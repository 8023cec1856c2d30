// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.message;

public class SoundMessageContent extends MessageContent {
    public static final int CONTENT_TYPE = 2;
    public String localPath;

    public SoundMessageContent(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload(CONTENT_TYPE);
        payload.content = localPath;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        localPath = payload.content;
    }
}
