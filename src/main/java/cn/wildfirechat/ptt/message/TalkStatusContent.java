/*
 * Content type 502. Voice goes in data, custom data in content and the end flag in extra, so one
 * message can carry any mix of them.
 */
package cn.wildfirechat.ptt.message;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.MessagePayload;

/**
 * While talking: a chunk of 16-bit mono PCM at 8000 Hz, or the end mark of the talk. Also carries
 * custom data from sendCustomData.
 */
public class TalkStatusContent extends MessageContent {
    /**
     * Only this exact value in extra decodes as an end; null or any other text means not ended.
     */
    private static final String END_MARK = "end";

    private byte[] voice;
    private boolean end;
    private String customData;

    public byte[] getVoice() {
        return voice;
    }

    public void setVoice(byte[] voice) {
        this.voice = voice;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload(502);
        payload.data = voice;
        payload.extra = end ? END_MARK : null;
        payload.content = customData;
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        voice = payload.data;
        end = END_MARK.equals(payload.extra);
        customData = payload.content;
    }
}
