/*
 * Shows one round trip with printed output and no assertions. It sets up a group team where this
 * user is a member, with one speaker, 60 s per talk and voice saving. It requests a talk, lets
 * about three heartbeats record and send voice, and releases. It then prints the class of every
 * message sent: the start, voice chunks, the end mark and the saved sound message. Last, it
 * delivers a start from alice and prints the members talking. Like the tests, it shares the
 * singleton client and server, and unInit ends everything.
 */
package cn.wildfirechat.ptt;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.SoundMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.ptt.message.TalkStartContent;
import cn.wildfirechat.remote.ChatManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: plays an app and its IM server around one talk, and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class PttExample implements TalkingCallback {
    public void onStartTalking(Conversation conversation) {
        System.out.println("talk starts in " + conversation.target);
    }

    public void onTalkingEnd(Conversation conversation, int endReason) {
        System.out.println("talk ends, reason " + endReason);
    }

    public void onRequestFail(Conversation conversation, int reason) {
        System.out.println("request fails: " + reason);
    }

    public void onAmplitudeUpdate(int amplitude) {
    }

    public SoundMessageContent onCreateSoundMessageContent(String path) {
        System.out.println("voice saved to " + path);
        return new SoundMessageContent(path);
    }

    @Test
    public void run() {
        ChatManager server = ChatManager.Instance();
        GroupInfo team = new GroupInfo();
        team.target = "team";
        team.extra = "{\"n\":1,\"t\":60,\"s\":true}";
        server.groups.put("team", team);
        GroupMember me = new GroupMember();
        me.groupId = "team";
        me.memberId = server.userId;
        server.groupMembers.add(me);

        PTTClient client = PTTClient.getInstance();
        client.init(RuntimeEnvironment.getApplication());
        Conversation conversation = new Conversation(Conversation.ConversationType.Group, "team", 0);
        client.setEnablePtt(conversation, true);
        client.requestTalk(conversation, this);
        // Advancing 3 s lets the lock be granted and about three heartbeats send voice chunks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Sends the end mark and, since s is true, a SoundMessageContent for the WAV;
        // onCreateSoundMessageContent prints its path.
        client.releaseTalking(conversation);
        for (Message message : server.sentMessages) {
            System.out.println("sent " + message.content.getClass().getSimpleName());
        }

        Message start = new Message();
        start.conversation = conversation;
        start.sender = "alice";
        start.content = new TalkStartContent();
        server.deliver(start);
        // idle with no duration runs every pending task, so the delivered start reaches the engine
        // before the list is read.
        shadowOf(getMainLooper()).idle();
        System.out.println("talking now: " + client.getTalkingMembers(conversation));
        client.unInit();
    }
}
