/*
 * Callbacks for this client's own talk: its start or failure, the amplitude while recording, the
 * saved voice and the end.
 */
package cn.wildfirechat.ptt;

import cn.wildfirechat.message.SoundMessageContent;
import cn.wildfirechat.model.Conversation;

/**
 * What requestTalk tells the app about its own talk.
 */
public interface TalkingCallback {
    void onStartTalking(Conversation conversation);

    /**
     * End reasons are listed in PttEngine.
     */
    void onTalkingEnd(Conversation conversation, int endReason);

    /**
     * Failure codes are listed in PTTClient.requestTalk.
     */
    void onRequestFail(Conversation conversation, int reason);

    /**
     * The peak sample of the voice recorded since the last heartbeat.
     */
    void onAmplitudeUpdate(int amplitude);

    /**
     * When the voice is saved, the content returned for its WAV file, if any, is sent.
     */
    SoundMessageContent onCreateSoundMessageContent(String path);

    /**
     * This priority goes into the start message and is compared with incoming requests. It is 0
     * unless the app overrides it, and a talk yields only to a strictly higher one.
     */
    default int talkingPriority(Conversation conversation) {
        return 0;
    }
}
