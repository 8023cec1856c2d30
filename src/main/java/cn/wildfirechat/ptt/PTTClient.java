/*
 * Runs a push-to-talk layer on top of ChatManager as a singleton that owns one PttEngine between
 * init and unInit. init starts a one-second engine heartbeat on the main handler, registers the
 * talk message types and listens for incoming messages. Recent incoming talk messages in enabled
 * conversations are passed to the engine. requestTalk checks the caller's rights and the speaker
 * limits, then either takes a server lock for single-speaker mode or starts talking directly.
 * Per-group limits live as JSON keys "n", "t" and "s" in the group's extra field, and the
 * per-conversation silent flag is a user setting.
 */
package cn.wildfirechat.ptt;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.SoundMessageContent;
import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.ptt.message.TalkStatusContent;
import cn.wildfirechat.ptt.message.TalkRequestContent;
import cn.wildfirechat.ptt.message.TalkStartContent;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GeneralCallback;
import cn.wildfirechat.remote.OnGroupInfoUpdateListener;
import cn.wildfirechat.remote.OnGroupMembersUpdateListener;
import cn.wildfirechat.remote.OnReceiveMessageListener;
import cn.wildfirechat.remote.OnSettingUpdateListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PTTClient {

    /**
     * When true, the per-conversation flags in pttEnabledMap are skipped both when filtering
     * incoming messages and in requestTalk.
     */
    public static boolean ENABLE_GLOBAL_PTT;

    /**
     * Speak times are in seconds and requestTalk multiplies them by 1000. A speaker count of 0
     * means no limit, and 1 means requestTalk must take the server lock first.
     */
    public static int SINGLE_CHAT_MAX_SPEAKER_COUNT = 1;
    public static int SINGLE_CHAT_MAX_SPEAK_TIME = 60;
    public static boolean SINGLE_CHAT_SAVE_VOICE_MESSAGE = true;
    public static int GROUP_CHAT_MAX_SPEAKER_COUNT = 3;
    public static int GROUP_CHAT_MAX_SPEAK_TIME = 60;
    public static boolean GROUP_CHAT_SAVE_VOICE_MESSAGE = true;
    /**
     * When true, requestTalk forces the speaker limit to 1, which also ignores a group's "n" key,
     * so every request goes through the lock with the callback's priority.
     */
    public static  boolean ENABLE_PRIORITY_MODE = false;
    public static boolean ENABLE_FULL_DUPLEX = false;

    private static final String LOG_TAG = PTTClient.class.getCanonicalName();
    private static final String SERVER_DOMAIN = "ptt-server.example";

    /**
     * Reported by getPlayStreamType and isSpeakerEnable; set by init and by enableSpeaker.
     */
    private int streamType =  AudioManager.STREAM_MUSIC;

    private PttEngine engine;
    private Handler mainHandler;

    /**
     * Self-reposting runnable; it is kept in a field so unInit can remove it from the handler.
     */
    private Runnable heartbeatTask;
    /**
     * Subtracted from a message's serverTime to compare it with the local clock. It is read at
     * init and read again on the next message batch while it is still 0.
     */
    private long serverTimeOffset;

    private OnReceiveMessageListener messageListener;
    private OnGroupInfoUpdateListener groupInfoListener;
    private OnGroupMembersUpdateListener groupMembersListener;
    private OnSettingUpdateListener settingListener;

    /**
     * Set by requestTalk and cleared by releaseTalking and the engine's talking-end callback.
     * startTalking compares against it to drop lock grants that arrive after a release.
     */
    private Conversation talkingConversation;
    /**
     * Created in init, so setEnablePtt and requestTalk need init first. A missing entry counts as
     * disabled.
     */
    private Map<Conversation, Boolean> pttEnabledMap;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading makes
     * that creation thread-safe.
     */
    private static final class SingletonHolder {
        static PTTClient INSTANCE = new PTTClient();

    }

    public static PTTClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static boolean checkAddress(String address) {
        return address != null && (address.contains(SERVER_DOMAIN) || address.equals(SERVER_DOMAIN));
    }

    private PTTClient() {
        ChatManager.Instance().registerMessageContent(TalkRequestContent.class);
    }

    /**
     * Each run posts itself again, so the engine gets a heartbeat about once a second until unInit
     * removes heartbeatTask.
     */
    private void runHeartbeat() {
        engine.heartbeat();
        mainHandler.postDelayed(heartbeatTask, 1000);
    }

    public void init(Context context) {
        init(context, AudioManager.STREAM_MUSIC);
    }

    /**
     * A second call while an engine exists only logs and returns. After unInit sets engine to
     * null, init can run again.
     */
    public void init(Context context, int streamType) {
        if (engine != null) {
            Log.e(LOG_TAG, "already init");
            return;
        }
        this.streamType = streamType;
        serverTimeOffset = ChatManager.Instance().getServerDeltaTime();
        mainHandler = ChatManager.Instance().getMainHandler();
        engine = new PttEngine();
        engine.init(context);
        pttEnabledMap = new HashMap<>();

        heartbeatTask = this::runHeartbeat;
        mainHandler.postDelayed(heartbeatTask, 1000);

        messageListener = new OnReceiveMessageListener() {
            @Override
            public void onReceiveMessage(List<Message> messages, boolean hasMore) {
                // A batch of more than ten messages is dropped whole; a batch that size is taken
                // as history sync, not live talk.
                if (messages.size() > 10) {
                    // 不处理大量消息，PTT不关心以前的消息
                    return;
                }
                if (engine == null) {
                    return;
                }

                if (serverTimeOffset == 0) {
                    serverTimeOffset = ChatManager.Instance().getServerDeltaTime();
                }
                long now = System.currentTimeMillis();

                for (Message message : messages) {
                    // 超过一分钟的消息，不处理
                    if (Math.abs(now - (message.serverTime - serverTimeOffset)) > 60000
                            || message.direction == MessageDirection.Send) {
                        Log.w(LOG_TAG, "ignore outdated message " + message.serverTime + " " + now +" " + serverTimeOffset);
                        continue;
                    }

                    if (!ENABLE_GLOBAL_PTT) {
                        Boolean pttEnabled = pttEnabledMap.get(message.conversation);
                        if (pttEnabled == null || !pttEnabled) {
                            continue;
                        }
                    }
                    // Only the three talk content types reach the engine; any other content in the
                    // batch is ignored.
                    MessageContent content = message.content;
                    if (content instanceof TalkRequestContent) {
                        engine.onTalkRequest(message);
                    } else if (content instanceof TalkStatusContent) {
                        engine.onTalkStatus(message);
                    } else if (content instanceof TalkStartContent) {
                        engine.onTalkStart(message);
                    }
                }
            }
        };
        ChatManager.Instance().addOnReceiveMessageListener(messageListener);

        // The group, member and setting listeners below are empty; they are still kept in fields
        // so unInit can remove them.
        groupInfoListener = new OnGroupInfoUpdateListener() {
            @Override
            public void onGroupInfoUpdate(List<GroupInfo> groupInfos) {
            }
        };
        ChatManager.Instance().addGroupInfoUpdateListener(groupInfoListener);

        groupMembersListener = new OnGroupMembersUpdateListener() {
            @Override
            public void onGroupMembersUpdate(String groupId, List<GroupMember> members) {
            }
        };
        ChatManager.Instance().addGroupMembersUpdateListener(groupMembersListener);

        settingListener = new OnSettingUpdateListener() {
            @Override
            public void onSettingUpdate() {
            }
        };
        ChatManager.Instance().addSettingUpdateListener(settingListener);

        ChatManager.Instance().registerMessageContent(TalkRequestContent.class);
        ChatManager.Instance().registerMessageContent(TalkStatusContent.class);
        ChatManager.Instance().registerMessageContent(TalkStartContent.class);
    }

    /**
     * Reached either straight from requestTalk or from the lock's success callback. The engine
     * gets a wrapping callback that adds lock release and the start broadcast around the caller's
     * callback.
     */
    private void startTalking(final Conversation conversation, final long maxSpeakTime, final boolean saveVoice, final int priority, final TalkingCallback callback) {
        if (engine == null) {
            return;
        }

        // talkingConversation is cleared by releaseTalking and onTalkingEnd. A lock grant that
        // arrives after the user released does not start talking, and the lock is released.
        if (!conversation.equals(talkingConversation)) {
            Log.d(LOG_TAG, "already release talking");
            ChatManager.Instance().releaseLock("WFPTT_" + conversation.target, null);
            return;
        }

        engine.startTalking(conversation, maxSpeakTime, saveVoice, priority, new TalkingCallback() {
            @Override
            public void onStartTalking(Conversation conversation) {
                // Tells the other members that talking began by sending a TalkStartContent
                // carrying the caller's priority.
                TalkStartContent content = new TalkStartContent();
                content.setPriority(callback.talkingPriority(conversation));
                ChatManager.Instance().sendMessage(conversation, content, null, 1000, null);

                if (callback != null) {
                    callback.onStartTalking(conversation);
                }
            }

            @Override
            public void onTalkingEnd(Conversation conversation, int endReason) {
                String key = "WFPTT_" + conversation.target;
                // Clears the talking state before releasing the lock "WFPTT_" plus the target, so
                // a later requestTalk in the same conversation is not refused by the
                // talkingConversation check.
                talkingConversation = null;
                ChatManager.Instance().releaseLock(key, null);

                if (callback != null) {
                    callback.onTalkingEnd(conversation, endReason);
                }
            }

            @Override
            public void onRequestFail(Conversation conversation, int reason) {
                if (callback != null) {
                    callback.onRequestFail(conversation, reason);
                }
            }

            @Override
            public void onAmplitudeUpdate(int amplitude) {
                if (callback != null) {
                    callback.onAmplitudeUpdate(amplitude);
                }
            }

            @Override
            public SoundMessageContent onCreateSoundMessageContent(String path) {
                // With no caller callback the engine receives null here.
                if (callback != null) {
                    return callback.onCreateSoundMessageContent(path);
                }
                return null;
            }
        });
    }

    public void setPttCallback(PttCallback callback) {
        checkIsOnMainThread();
        engine.setPttCallback(callback);
    }

    /**
     * A null conversation is ignored. Otherwise the flag is only checked when ENABLE_GLOBAL_PTT is
     * false.
     */
    public void setEnablePtt(Conversation conversation, boolean enabled) {
        if (conversation == null) {
            return;
        }
        pttEnabledMap.put(conversation, enabled);
    }

    /**
     * Failure codes passed to onRequestFail: -8 PTT not enabled for the conversation, -6 engine
     * already has a session, -1 group info unavailable, -4 group muted and caller is not owner or
     * manager, -5 caller muted, -3 speaker limit reached, -2 lock not acquired, -7 microphone not
     * available. Must run on the main thread.
     */
    public void requestTalk(Conversation conversation, TalkingCallback callback) {
        checkIsOnMainThread();

        if (callback == null || engine == null) {
            return;
        }

        if (!ENABLE_GLOBAL_PTT) {
            Boolean pttEnabled = pttEnabledMap.get(conversation);
            if (pttEnabled == null || !pttEnabled) {
                callback.onRequestFail(conversation, -8);
                return;
            }
        }
        if (engine.talkingSession != null) {
            callback.onRequestFail(conversation, -6);
            return;
        }

        // Must be set before the asynchronous lock request, because startTalking refuses to run
        // unless this still equals the conversation.
        talkingConversation = conversation;

        // 非0，就是可以讲话的上限。
        int maxSpeakCount = ENABLE_PRIORITY_MODE ? 1 : (conversation.type == Conversation.ConversationType.Single ? SINGLE_CHAT_MAX_SPEAKER_COUNT : GROUP_CHAT_MAX_SPEAKER_COUNT);
        // 默认取默认配置
        long maxSpeakTime = SINGLE_CHAT_MAX_SPEAK_TIME * 1000L;
        // Single chats keep the static defaults. Groups override them below from the group's extra
        // JSON.
        boolean saveVoice = conversation.type == Conversation.ConversationType.Single ? SINGLE_CHAT_SAVE_VOICE_MESSAGE : GROUP_CHAT_SAVE_VOICE_MESSAGE;
        if (conversation.type == Conversation.ConversationType.Group) {
            maxSpeakTime = GROUP_CHAT_MAX_SPEAK_TIME * 1000L;
            GroupInfo groupInfo = ChatManager.Instance().getGroupInfo(conversation.target, false);
            if (groupInfo == null || groupInfo instanceof NullGroupInfo) {
                callback.onRequestFail(conversation, -1);
                return;
            }

            String userId = ChatManager.Instance().getUserId();
            GroupMember member = ChatManager.Instance().getGroupMember(conversation.target, userId);

            // This uses member without a null check, so the caller is expected to be a group
            // member.
            if (groupInfo.mute == 1 && !(member.type == GroupMember.GroupMemberType.Owner || member.type == GroupMember.GroupMemberType.Manager)) {
                callback.onRequestFail(conversation, -4);
                return;
            }

            if (member.type == GroupMember.GroupMemberType.Muted) {
                callback.onRequestFail(conversation, -5);
                return;
            }

            // 如果不是优先模式，取群配置
            String extra = groupInfo.extra;
            // If extra does not parse as JSON, the exception is swallowed and the defaults set
            // above stay. Missing keys also fall back: "t" defaults to GROUP_CHAT_MAX_SPEAK_TIME
            // seconds.
            try {
                JSONObject extraJson = new JSONObject(extra);
                maxSpeakCount = !ENABLE_PRIORITY_MODE ? extraJson.optInt("n", maxSpeakCount) : 1;
                maxSpeakTime = extraJson.optInt("t", GROUP_CHAT_MAX_SPEAK_TIME) * 1000L;
                saveVoice = extraJson.optBoolean("s", saveVoice);
            } catch (JSONException e) {
            }
        }

        final long speakMillis = maxSpeakTime;
        final boolean finalSaveVoice = saveVoice;

        // The count comes from the engine's view of who is talking in this conversation.
        int talkingCount = getTalkingMembers(conversation).size();
        // 单并发, 需要锁一下
        if (maxSpeakCount == 1) {
            // With one speaker already talking the request fails at once with -3. Otherwise the
            // lock decides across clients, and only the lock path passes a priority to the engine.
            if (talkingCount == 1) {
                callback.onRequestFail(conversation, -3);
            } else {
                int priority = callback.talkingPriority(conversation);
                ChatManager.Instance().requireLock("WFPTT_" + conversation.target, 5, new GeneralCallback() {
                    @Override
                    public void onSuccess() {
                        startTalking(conversation, speakMillis, finalSaveVoice, priority, callback);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        callback.onRequestFail(conversation, -2);
                    }
                });
            }
        } else if (maxSpeakCount == 0 || maxSpeakCount > talkingCount) {
            // 0 是不限制讲话人数
            startTalking(conversation, speakMillis, finalSaveVoice, 0, callback);
        } else {
            callback.onRequestFail(conversation, -3);
        }
    }

    public boolean isConversationPttSilent(Conversation conversation) {
        // The key joins target, type and line with "-". Setting 25 holds "1" for silent, and any
        // other or missing value reads as not silent.
        String key = conversation.target + "-" + conversation.type + "-" + conversation.line;
        return "1".equals(ChatManager.Instance().getUserSetting(25, key));
    }

    /**
     * Sends a TalkStatusContent carrying the caller's string. Receivers with PTT enabled pass it
     * to engine.onTalkStatus.
     */
    public void sendCustomData(Conversation conversation, String customData, GeneralCallback callback) {
        TalkStatusContent content = new TalkStatusContent();
        content.setCustomData(customData);
        ChatManager.Instance().sendMessage(conversation, content, null, 1000, callback);
    }

    public int getTalkingMemberCount(Conversation conversation) {
        return getTalkingMembers(conversation).size();
    }

    /**
     * Delegates to the engine, so this needs init and throws after unInit.
     */
    public List<String> getTalkingMembers(Conversation conversation) {
        return engine.getTalkingMembers(conversation);
    }

    public long getTalkingStartTime() {
        return engine.getTalkingStartTime();
    }

    /**
     * Clears talkingConversation even when there is no engine, so a lock grant still on its way
     * gets released by startTalking instead of starting a session.
     */
    public void releaseTalking(Conversation conversation) {
        checkIsOnMainThread();

        Log.d(LOG_TAG, "releaseTalking");
        talkingConversation = null;

        if (engine == null) {
            return;
        }

        engine.releaseTalking();
    }

    /**
     * The engine is destroyed and the heartbeat removed before the handler reference is dropped,
     * since removeCallbacks needs the handler. pttEnabledMap and the static settings stay as they
     * are.
     */
    public void unInit() {
        if (engine == null) {
            return;
        }
        engine.destroy();
        engine = null;

        mainHandler.removeCallbacks(heartbeatTask);
        mainHandler = null;

        ChatManager.Instance().removeOnReceiveMessageListener(messageListener);
        ChatManager.Instance().removeGroupInfoUpdateListener(groupInfoListener);
        ChatManager.Instance().removeGroupMembersUpdateListener(groupMembersListener);
        ChatManager.Instance().removeSettingUpdateListener(settingListener);
    }

    /**
     * Compares the current thread with the main Looper's thread and throws IllegalStateException
     * on any other thread.
     */
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * Returns the engine's current talking conversation and needs init.
     */
    public Conversation getMaxSpeakTime() {
        return engine.getTalkingConversation();
    }

    /**
     * Writes the user setting asynchronously but updates the engine right away, without waiting
     * for the callback.
     */
    public void setConversationPttSilent(Conversation conversation, boolean enable, GeneralCallback callback) {
        String key = conversation.target + "-" + conversation.type + "-" + conversation.line;
        ChatManager.Instance().setUserSetting(25, key, enable ? "1" : "0", callback);

        if (engine != null) {
            engine.setSilent(conversation, enable);
        }
    }

    /**
     * Reports the stored group value or the single-chat default. Unlike requestTalk, it does not
     * apply ENABLE_PRIORITY_MODE.
     */
    public int getMaxSpeakCount(Conversation conversation) {
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject jsonObject = getGroupExtra(conversation.target);
            return jsonObject.optInt("n", GROUP_CHAT_MAX_SPEAKER_COUNT);
        } else {
            return SINGLE_CHAT_MAX_SPEAKER_COUNT;
        }
    }

    /**
     * Returns seconds, not milliseconds.
     */
    public int getMaxSpeakTime(Conversation conversation) {
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject jsonObject = getGroupExtra(conversation.target);
            return jsonObject.optInt("t", GROUP_CHAT_MAX_SPEAK_TIME);
        } else {
            return SINGLE_CHAT_MAX_SPEAK_TIME;
        }
    }

    /**
     * Read-modify-write: the whole current extra JSON is fetched, one key is changed, and the full
     * string is written back, so the other keys are kept. Non-group conversations fail with -1.
     */
    public void setConversationMaxSpeakerCount(Conversation conversation, int count, GeneralCallback callback) {
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject jsonObject = getGroupExtra(conversation.target);
            try {
                jsonObject.put("n", count);
                modifyGroupExtra(conversation.target, conversation.line, jsonObject, callback);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail(-1);
            }
            return;
        }
        callback.onFail(-1);
        Log.e(LOG_TAG, "错误，此方法只有在群组会话，才能使用");
    }

    public void setConversationMaxSpeakTime(Conversation conversation, int maxSpeakTime, GeneralCallback callback) {
        if (conversation.type == Conversation.ConversationType.Group) {
            // If the stored extra is not valid JSON, getGroupExtra gives an empty object, and the
            // write then holds only this key.
            JSONObject jsonObject = getGroupExtra(conversation.target);
            try {
                jsonObject.put("t", maxSpeakTime);
                modifyGroupExtra(conversation.target, conversation.line, jsonObject, callback);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail(-1);
            }
            return;
        }
        callback.onFail(-1);
        Log.e(LOG_TAG, "错误，此方法只有在群组会话，才能使用");
    }

    public void setSaveVoiceMessage(Conversation conversation, boolean save, GeneralCallback callback) {
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject jsonObject = getGroupExtra(conversation.target);
            try {
                jsonObject.put("s", save);
                modifyGroupExtra(conversation.target, conversation.line, jsonObject, callback);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail(-1);
            }
            return;
        }
        callback.onFail(-1);
        Log.e(LOG_TAG, "错误，此方法只有在群组会话，才能使用");
    }

    /**
     * For groups, reads "s" from the extra JSON and falls back to GROUP_CHAT_SAVE_VOICE_MESSAGE
     * when the key is missing.
     */
    public boolean isSaveVoiceMessage(Conversation conversation) {
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject jsonObject = getGroupExtra(conversation.target);
            return jsonObject.optBoolean("s", GROUP_CHAT_SAVE_VOICE_MESSAGE);
        }
        return SINGLE_CHAT_SAVE_VOICE_MESSAGE;
    }

    /**
     * Always returns an object and never null: it is empty when the group info is missing or the
     * extra does not parse.
     */
    private JSONObject getGroupExtra(String groupId) {
        GroupInfo info = ChatManager.Instance().getGroupInfo(groupId, false);
        JSONObject jsonObject = new JSONObject();
        if (info == null || info instanceof NullGroupInfo) {
            return jsonObject;
        }
        try {
            jsonObject = new JSONObject(info.extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The conversation line is passed as the single line to notify, and no notify content is sent.
     */
    private void modifyGroupExtra(String groupId, int filterLine, JSONObject newExtra, GeneralCallback callback) {
        if (newExtra == null) {
            newExtra = new JSONObject();
        }
        ChatManager.Instance().modifyGroupInfo(groupId, ModifyGroupInfoType.Modify_Group_Extra, newExtra.toString(), Collections.singletonList(filterLine), null, callback);
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private void postDelayed(Runnable r, long delay) {
        mainHandler.postDelayed(r, delay);
    }


    public int getPlayStreamType() {
        return streamType;
    }

    /**
     * Only STREAM_MUSIC counts as speaker output; any other stream passed to init reads as false.
     */
    public boolean isSpeakerEnable() {
        return streamType == AudioManager.STREAM_MUSIC;
    }

    public void enableSpeaker() {
        streamType = AudioManager.STREAM_MUSIC;
    }
}
