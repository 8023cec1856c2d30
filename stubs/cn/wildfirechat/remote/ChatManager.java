// Stand-in for the app's IM client SDK, which is not to be had here.
package cn.wildfirechat.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.MessagePayload;
import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.NullGroupInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The client with its server, played through the public fields and deliver(). Like the real client,
 * it answers on the main handler.
 */
public class ChatManager {
    private static final ChatManager INSTANCE = new ChatManager();

    public String userId = "me";
    public long serverDeltaTime;
    public final Map<String, GroupInfo> groups = new HashMap<>();
    public final List<GroupMember> groupMembers = new ArrayList<>();
    public final List<Message> sentMessages = new ArrayList<>();

    private final List<Object> listeners = new ArrayList<>();
    private final Map<Integer, Class<? extends MessageContent>> contentClasses = new HashMap<>();
    private final Map<String, Long> lockExpiries = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();

    public static ChatManager Instance() {
        return INSTANCE;
    }

    public Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public void addOnReceiveMessageListener(OnReceiveMessageListener listener) {
        listeners.add(listener);
    }

    public void removeOnReceiveMessageListener(OnReceiveMessageListener listener) {
        listeners.remove(listener);
    }

    public void addGroupInfoUpdateListener(OnGroupInfoUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeGroupInfoUpdateListener(OnGroupInfoUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Nothing in this stub ever notifies these listeners, whereas the real client calls them when
     * a group's members change.
     */
    public void addGroupMembersUpdateListener(OnGroupMembersUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeGroupMembersUpdateListener(OnGroupMembersUpdateListener listener) {
        listeners.remove(listener);
    }

    public void addSettingUpdateListener(OnSettingUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeSettingUpdateListener(OnSettingUpdateListener listener) {
        listeners.remove(listener);
    }

    public void registerMessageContent(Class<? extends MessageContent> clazz) {
        contentClasses.put(newContent(clazz).encode().type, clazz);
    }

    /**
     * toUsers and expireDuration are ignored here and every send succeeds, unlike the real client,
     * which limits delivery to toUsers and can report failure.
     */
    public void sendMessage(Conversation conversation, MessageContent content, String[] toUsers, int expireDuration, GeneralCallback callback) {
        Message message = new Message();
        message.conversation = conversation;
        message.sender = userId;
        message.content = content;
        message.direction = MessageDirection.Send;
        message.serverTime = System.currentTimeMillis() + serverDeltaTime;
        sentMessages.add(message);
        answer(callback, 0);
    }

    /**
     * A held lock fails, also for its holder.
     */
    public void requireLock(String lockId, long duration, GeneralCallback callback) {
        Long expiry = lockExpiries.get(lockId);
        long now = SystemClock.elapsedRealtime();
        if (expiry != null && expiry > now) {
            answer(callback, -1);
            return;
        }
        lockExpiries.put(lockId, now + duration * 1000);
        answer(callback, 0);
    }

    public void releaseLock(String lockId, GeneralCallback callback) {
        lockExpiries.remove(lockId);
        answer(callback, 0);
    }

    /**
     * The refresh flag is ignored in this stub; the real client also fetches fresh info from the
     * server when it is true.
     */
    public GroupInfo getGroupInfo(String groupId, boolean refresh) {
        GroupInfo info = groups.get(groupId);
        return info != null ? info : new NullGroupInfo(groupId);
    }

    public GroupMember getGroupMember(String groupId, String memberId) {
        for (GroupMember member : groupMembers) {
            if (member.groupId.equals(groupId) && member.memberId.equals(memberId)) {
                return member;
            }
        }
        return null;
    }

    /**
     * lines and notifyContent are ignored here and only the extra field can change, while the real
     * client also posts notifyContent to the group.
     */
    public void modifyGroupInfo(String groupId, ModifyGroupInfoType type, String newValue, List<Integer> lines, MessageContent notifyContent, GeneralCallback callback) {
        GroupInfo info = groups.get(groupId);
        if (info == null) {
            answer(callback, -1);
            return;
        }
        if (type == ModifyGroupInfoType.Modify_Group_Extra) {
            info.extra = newValue;
        }
        answer(callback, 0);
        tell(OnGroupInfoUpdateListener.class, listener -> listener.onGroupInfoUpdate(Collections.singletonList(info)));
    }

    public String getUserSetting(int scope, String key) {
        return settings.get(scope + "/" + key);
    }

    public void setUserSetting(int scope, String key, String value, GeneralCallback callback) {
        settings.put(scope + "/" + key, value);
        answer(callback, 0);
        tell(OnSettingUpdateListener.class, OnSettingUpdateListener::onSettingUpdate);
    }

    public long getServerDeltaTime() {
        return serverDeltaTime;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Each content arrives decoded into the class registered for its type, or as null.
     */
    public void deliver(Message... messages) {
        for (Message message : messages) {
            if (message.serverTime == 0) {
                message.serverTime = System.currentTimeMillis() + serverDeltaTime;
            }
            MessagePayload payload = message.content.encode();
            Class<? extends MessageContent> clazz = contentClasses.get(payload.type);
            message.content = null;
            if (clazz != null) {
                message.content = newContent(clazz);
                message.content.decode(payload);
            }
        }
        List<Message> batch = Arrays.asList(messages);
        tell(OnReceiveMessageListener.class, listener -> listener.onReceiveMessage(batch, false));
    }

    private <T> void tell(Class<T> type, Consumer<T> call) {
        for (Object listener : new ArrayList<>(listeners)) {
            if (type.isInstance(listener)) {
                post(() -> call.accept(type.cast(listener)));
            }
        }
    }

    private static MessageContent newContent(Class<? extends MessageContent> clazz) {
        try {
            return clazz.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void answer(GeneralCallback callback, int errorCode) {
        if (callback != null) {
            post(() -> {
                if (errorCode == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFail(errorCode);
                }
            });
        }
    }

    private void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }
}
