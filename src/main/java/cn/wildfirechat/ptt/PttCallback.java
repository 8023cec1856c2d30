/*
 * Interface the engine uses to tell the app when another member starts or ends a talk, and when
 * custom data arrives.
 */
package cn.wildfirechat.ptt;

import cn.wildfirechat.model.Conversation;

/**
 * What the engine tells the app about the other members.
 */
public interface PttCallback {
    void onMemberStartTalking(Conversation conversation, String userId);

    void onMemberEndTalking(Conversation conversation, String userId);

    void onReceiveCustomData(Conversation conversation, String userId, String data);
}
