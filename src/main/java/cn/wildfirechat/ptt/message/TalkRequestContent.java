/*
 * Content type 501; it carries only the requester's priority.
 */
package cn.wildfirechat.ptt.message;

/**
 * A member asks to talk; a client talking there at a lower priority yields.
 */
public class TalkRequestContent extends PriorityContent {
    public TalkRequestContent() {
        super(501);
    }
}
