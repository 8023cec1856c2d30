/*
 * Content type 500, with the talker's priority.
 */
package cn.wildfirechat.ptt.message;

/**
 * Sent when this client starts talking in a conversation.
 */
public class TalkStartContent extends PriorityContent {
    public TalkStartContent() {
        super(500);
    }
}
