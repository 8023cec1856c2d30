/*
 * Carries a priority as a decimal string in the payload content, with the content type fixed by
 * the subclass. The priority is 0 until set. decode throws NumberFormatException if the content is
 * null or not a number.
 */
package cn.wildfirechat.ptt.message;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.MessagePayload;

/**
 * A content that carries only the priority a member talks or asks to talk at.
 */
public abstract class PriorityContent extends MessageContent {
    private final int contentType;
    private int priority;

    PriorityContent(int contentType) {
        this.contentType = contentType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload(contentType);
        payload.content = String.valueOf(priority);
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        priority = Integer.parseInt(payload.content);
    }
}
