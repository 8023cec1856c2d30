/*
 * Drives the single shared PTTClient and ChatManager instances through Robolectric. The test acts
 * as every app callback and records each event as a string, so one list shows the order of
 * callbacks. The main looper is advanced by hand, so heartbeats, lock grants and deliveries happen
 * only inside idle. Messages from other members come in through server.deliver, and what the
 * client sends is read back from server.sentMessages.
 */
package cn.wildfirechat.ptt;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.SoundMessageContent;
import cn.wildfirechat.message.core.MessageDirection;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.ptt.message.TalkRequestContent;
import cn.wildfirechat.ptt.message.TalkStartContent;
import cn.wildfirechat.ptt.message.TalkStatusContent;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GeneralCallback;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Plays the app (as every callback) and, through the stand-in, the IM server.
 */
@RunWith(RobolectricTestRunner.class)
public class PTTClientTest implements TalkingCallback, PttCallback, GeneralCallback {
    private final ChatManager server = ChatManager.Instance();
    private final PTTClient client = PTTClient.getInstance();
    private final Conversation group = new Conversation(Conversation.ConversationType.Group, "g", 0);
    private final GroupInfo groupInfo = new GroupInfo();
    private final GroupMember me = new GroupMember();
    private final List<String> events = new ArrayList<>();
    /**
     * Last peak reported by onAmplitudeUpdate.
     */
    private int amplitude;

    public void onStartTalking(Conversation conversation) {
        events.add("start");
    }

    public void onTalkingEnd(Conversation conversation, int endReason) {
        events.add("end " + endReason);
    }

    public void onRequestFail(Conversation conversation, int reason) {
        events.add("fail " + reason);
    }

    public void onAmplitudeUpdate(int amplitude) {
        this.amplitude = amplitude;
    }

    public SoundMessageContent onCreateSoundMessageContent(String path) {
        return new SoundMessageContent(path);
    }

    /**
     * Gives 5, so requests at 4 do not take the talk and requests at 6 do.
     */
    public int talkingPriority(Conversation conversation) {
        return 5;
    }

    public void onMemberStartTalking(Conversation conversation, String userId) {
        events.add("talking " + userId);
    }

    public void onMemberEndTalking(Conversation conversation, String userId) {
        events.add("ended " + userId);
    }

    public void onReceiveCustomData(Conversation conversation, String userId, String data) {
        events.add(userId + " says " + data);
    }

    public void onSuccess() {
        events.add("ok");
    }

    public void onFail(int errorCode) {
        events.add("fail " + errorCode);
    }

    @Before
    public void setUp() {
        // Both singletons outlive a test, so their groups, sent messages, clock offset and the
        // WFPTT_g lock are reset before each run.
        server.groups.clear();
        server.groupMembers.clear();
        server.sentMessages.clear();
        server.serverDeltaTime = 0;
        server.releaseLock("WFPTT_g", null);
        // Global PTT is off by default, so only setEnablePtt decides which conversations take
        // part.
        PTTClient.ENABLE_GLOBAL_PTT = false;
        groupInfo.target = "g";
        server.groups.put("g", groupInfo);
        me.groupId = "g";
        me.memberId = server.userId;
        server.groupMembers.add(me);
        client.init(RuntimeEnvironment.getApplication());
        client.setEnablePtt(group, true);
        client.setPttCallback(this);
    }

    @After
    public void tearDown() {
        // unInit stops the heartbeat and frees players, so one test's talk cannot reach the next
        // test.
        client.unInit();
    }

    private static void idle(int seconds) {
        // Moves the main looper clock forward, running every heartbeat and posted task due by
        // then. idle(0) runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Message message(String sender, MessageContent content) {
        Message message = new Message();
        // Each message gets a fresh Conversation, so matching relies on Conversation.equals and
        // not on identity.
        message.conversation = new Conversation(Conversation.ConversationType.Group, "g", 0);
        message.sender = sender;
        message.content = content;
        return message;
    }

    private void deliver(MessageContent content) {
        server.deliver(message("alice", content));
        idle(0);
    }

    private MessageContent sent(int fromEnd) {
        // 1 is the last sent message, 2 the one before it.
        return server.sentMessages.get(server.sentMessages.size() - fromEnd).content;
    }

    private static TalkStatusContent status(byte[] voice, boolean end, String customData) {
        TalkStatusContent content = new TalkStatusContent();
        content.setVoice(voice);
        content.setEnd(end);
        content.setCustomData(customData);
        return content;
    }

    @Test
    public void initOnceAndUnInitEndsTalkAndStopsHeartbeat() {
        // The second init is ignored: the play stream stays at the STREAM_MUSIC set by setUp's
        // init.
        client.init(RuntimeEnvironment.getApplication(), AudioManager.STREAM_VOICE_CALL);
        assertEquals(AudioManager.STREAM_MUSIC, client.getPlayStreamType());
        client.requestTalk(group, this);
        idle(0);
        client.unInit();
        idle(0);
        // No task left on the looper shows the heartbeat stopped. The start delivered afterwards
        // adds no event.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        deliver(new TalkStartContent());
        assertEquals(Arrays.asList("start", "end 3"), events);
    }

    @Test
    public void requestTalkStartsAfterLockAndAnnouncesPriority() {
        groupInfo.extra = "{\"n\":1}";
        client.requestTalk(group, this);
        assertEquals(null, client.getMaxSpeakTime());
        // The start comes only after the looper runs, because the lock is granted asynchronously.
        idle(0);
        assertEquals(Arrays.asList("start"), events);
        // The start message carries the priority from talkingPriority.
        assertEquals(5, ((TalkStartContent) sent(1)).getPriority());
        assertEquals(group, client.getMaxSpeakTime());
        assertTrue(client.getTalkingStartTime() > 0);
    }

    @Test
    public void requestTalkFailures() {
        client.setEnablePtt(group, false);
        // The events list at the end gives each step's result in order. Without PTT enabled: -8.
        // Global PTT enabled: a start. A request while talking: -6. An unknown group: -1. A muted
        // group: -4, while an owner may still talk. A muted member: -5. A second request while the
        // first waits for its lock: -2, reported after the first starts. With n at 1 and alice
        // talking: -3. A request released before the looper runs gives no event at all.
        client.requestTalk(group, this);
        PTTClient.ENABLE_GLOBAL_PTT = true;
        client.requestTalk(group, this);
        idle(0);
        client.requestTalk(group, this);
        client.releaseTalking(group);
        client.requestTalk(new Conversation(Conversation.ConversationType.Group, "x", 0), this);
        groupInfo.mute = 1;
        client.requestTalk(group, this);
        me.type = GroupMember.GroupMemberType.Owner;
        client.requestTalk(group, this);
        idle(0);
        client.releaseTalking(group);
        groupInfo.mute = 0;
        me.type = GroupMember.GroupMemberType.Muted;
        client.requestTalk(group, this);
        me.type = GroupMember.GroupMemberType.Normal;
        groupInfo.extra = "{\"n\":1}";
        client.requestTalk(group, this);
        client.requestTalk(group, this);
        idle(0);
        client.releaseTalking(group);
        deliver(new TalkStartContent());
        client.requestTalk(group, this);
        deliver(status(null, true, null));
        client.requestTalk(group, this);
        client.releaseTalking(group);
        idle(0);
        assertEquals(Arrays.asList("fail -8", "start", "fail -6", "end 0", "fail -1", "fail -4", "start", "end 0",
                "fail -5", "start", "fail -2", "end 0", "talking alice", "fail -3", "ended alice"), events);
    }

    @Test
    public void talkingSendsVoiceAndEndsAtMaxSpeakTime() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    // Samples go 0, 1000, 0, -1000 over each byte index step of 2, written low
                    // byte first, so every heartbeat peaks at exactly 1000.
                    short sample = (short) Math.round(1000 * Math.sin(Math.PI * i / 4));
                    buffer[offset + i] = (byte) sample;
                    buffer[offset + i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
        // With t at 30, the talk survives 29 s of heartbeats and ends with reason 1 on the beat at
        // 30 s.
        groupInfo.extra = "{\"n\":2,\"t\":30}";
        client.requestTalk(group, this);
        idle(29);
        ShadowAudioRecord.clearSource();
        assertTrue(((TalkStatusContent) sent(1)).getVoice().length > 0);
        assertEquals(1000, amplitude);
        assertEquals(Arrays.asList("start"), events);
        idle(1);
        assertEquals(Arrays.asList("start", "end 1"), events);
    }

    @Test
    public void releaseEndsTalkFreesLockAndSavesVoiceWhenConfigured() {
        groupInfo.extra = "{\"n\":1,\"s\":true}";
        client.requestTalk(group, this);
        idle(2);
        client.releaseTalking(group);
        // With s true, the end mark is second to last and the WAV sound message is last. A file
        // over 44 bytes has PCM after the header.
        assertTrue(((TalkStatusContent) sent(2)).isEnd());
        String path = ((SoundMessageContent) sent(1)).localPath;
        assertTrue(path.endsWith(".wav") && new File(path).length() > 44);
        groupInfo.extra = "{\"n\":1,\"s\":false}";
        client.requestTalk(group, this);
        idle(2);
        client.releaseTalking(group);
        // With s false, the end mark is the last message sent.
        assertTrue(((TalkStatusContent) sent(1)).isEnd());
        assertEquals(Arrays.asList("start", "end 0", "start", "end 0"), events);
    }

    @Test
    public void receivesTalkOfOtherMembersUnlessSilent() {
        List<byte[]> played = new ArrayList<>();
        // Collects every chunk written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        deliver(new TalkStartContent());
        assertEquals(Arrays.asList("alice"), client.getTalkingMembers(group));
        assertEquals(1, client.getTalkingMemberCount(group));
        deliver(status(new byte[] {1, 2}, false, null));
        client.setConversationPttSilent(group, true, null);
        assertTrue(client.isConversationPttSilent(group));
        assertFalse(client.isConversationPttSilent(new Conversation(Conversation.ConversationType.Group, "g", 1)));
        deliver(status(new byte[] {3, 4}, false, null));
        client.setConversationPttSilent(group, false, null);
        // Only the first chunk {1, 2} is played; {3, 4} arrived while silent and is gone.
        assertEquals(1, played.size());
        assertEquals(2, played.get(0)[1]);
        deliver(status(null, true, null));
        assertEquals(Arrays.asList(), client.getTalkingMembers(group));
        assertEquals(Arrays.asList("talking alice", "ended alice"), events);
    }

    @Test
    public void dropsOldOwnDisabledAndBulkMessages() {
        // The server clock runs 120 s ahead, so the old message is 61 s old by server time and is
        // dropped.
        server.serverDeltaTime = 120000;
        Message old = message("alice", new TalkStartContent());
        old.serverTime = System.currentTimeMillis() + 120000 - 61000;
        Message own = message("alice", new TalkStartContent());
        own.direction = MessageDirection.Send;
        Message disabled = message("alice", new TalkStartContent());
        disabled.conversation = new Conversation(Conversation.ConversationType.Group, "h", 0);
        server.deliver(old, own, disabled);
        Message[] bulk = new Message[11];
        // A batch of 11 starts, all the same message object, is dropped as a whole. A single start
        // delivered next is accepted.
        Arrays.fill(bulk, message("bob", new TalkStartContent()));
        server.deliver(bulk);
        idle(0);
        assertEquals(Arrays.asList(), events);
        deliver(new TalkStartContent());
        assertEquals(Arrays.asList("talking alice"), events);
    }

    @Test
    public void higherPriorityRequestEndsTalk() {
        groupInfo.extra = "{\"n\":1}";
        client.requestTalk(group, this);
        idle(0);
        TalkRequestContent request = new TalkRequestContent();
        request.setPriority(4);
        deliver(request);
        request.setPriority(6);
        // The request at 4 is ignored, and the one at 6 ends the talk with reason 2.
        deliver(request);
        assertEquals(Arrays.asList("start", "end 2"), events);
    }

    @Test
    public void groupConfigKeepsOtherKeysAndSingleChatFails() throws Exception {
        groupInfo.extra = "{\"x\":1}";
        // Saving voice is on when the group extra has no setting for it.
        assertTrue(client.isSaveVoiceMessage(group));
        client.setConversationMaxSpeakerCount(group, 2, this);
        client.setConversationMaxSpeakTime(group, 30, this);
        client.setSaveVoiceMessage(group, true, this);
        assertEquals(2, client.getMaxSpeakCount(group));
        assertEquals(30, client.getMaxSpeakTime(group));
        assertTrue(client.isSaveVoiceMessage(group));
        // The setters change only their own keys and keep the unrelated x.
        assertEquals(1, new JSONObject(groupInfo.extra).getInt("x"));
        Conversation single = new Conversation(Conversation.ConversationType.Single, "bob", 0);
        client.setConversationMaxSpeakerCount(single, 2, this);
        client.setConversationMaxSpeakTime(single, 2, this);
        client.setSaveVoiceMessage(single, false, this);
        idle(0);
        // The three single-chat setters fail with -1 at once, ahead of the group setters' ok,
        // which arrive only after the looper runs. Single chats then report the SINGLE_CHAT
        // constants.
        assertEquals(Arrays.asList("fail -1", "fail -1", "fail -1", "ok", "ok", "ok"), events);
        assertEquals(PTTClient.SINGLE_CHAT_MAX_SPEAKER_COUNT, client.getMaxSpeakCount(single));
        assertEquals(PTTClient.SINGLE_CHAT_MAX_SPEAK_TIME, client.getMaxSpeakTime(single));
        assertEquals(PTTClient.SINGLE_CHAT_SAVE_VOICE_MESSAGE, client.isSaveVoiceMessage(single));
    }

    @Test
    public void customDataIsSentAndReceived() {
        client.sendCustomData(group, "hi", this);
        idle(0);
        assertEquals("hi", ((TalkStatusContent) sent(1)).getCustomData());
        // Alice is not talking, yet her custom data still reaches the app.
        deliver(status(null, false, "yo"));
        assertEquals(Arrays.asList("ok", "alice says yo"), events);
    }

    @Test
    public void checkAddressAndSpeaker() {
        assertTrue(PTTClient.checkAddress("wss://ptt-server.example/talk"));
        assertFalse(PTTClient.checkAddress("wss://chat.example"));
        assertFalse(PTTClient.checkAddress(null));
        client.unInit();
        // After re-init with STREAM_VOICE_CALL, the speaker starts off and enableSpeaker turns it
        // on.
        client.init(RuntimeEnvironment.getApplication(), AudioManager.STREAM_VOICE_CALL);
        assertFalse(client.isSpeakerEnable());
        client.enableSpeaker();
        assertTrue(client.isSpeakerEnable());
    }
}
