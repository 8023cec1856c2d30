// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.model;

import java.util.Objects;

public class Conversation {
    public enum ConversationType {
        Single,
        Group
    }

    public ConversationType type;
    public String target;
    public int line;

    public Conversation(ConversationType type, String target, int line) {
        this.type = type;
        this.target = target;
        this.line = line;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Conversation)) {
            return false;
        }
        Conversation other = (Conversation) o;
        return type == other.type && Objects.equals(target, other.target) && line == other.line;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, target, line);
    }
}
