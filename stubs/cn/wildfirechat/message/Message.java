// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.model.Conversation;

public class Message {
    public Conversation conversation;
    public String sender;
    public MessageContent content;
    public MessageDirection direction;
    public long serverTime;
}
