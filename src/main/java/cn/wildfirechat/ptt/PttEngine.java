/*
 * Runs this client's own talk and plays the talks of other members. startTalking opens the
 * microphone into a TalkingSession. Each heartbeat drains the recorded audio into a
 * TalkStatusContent and checks the time limit. endTalking closes the recorder, sends the end mark
 * and can send a WAV of the whole talk. Incoming start and status messages keep one streaming
 * AudioTrack per sender per conversation in talkingMembers, and silentConversations mutes playback
 * without stopping that bookkeeping. talkingSession is null exactly while no own talk runs.
 */
package cn.wildfirechat.ptt;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.SoundMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.ptt.message.TalkRequestContent;
import cn.wildfirechat.ptt.message.TalkStatusContent;
import cn.wildfirechat.remote.ChatManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records this client's talk and plays the other members' talks, as 16-bit mono PCM at 8000 Hz.
 * End reasons passed to onTalkingEnd: 0 released, 1 max speak time reached, 2 yielded to a talk
 * request with a higher priority, 3 unInit.
 */
class PttEngine {
    private static final String LOG_TAG = PttEngine.class.getCanonicalName();
    private static final int SAMPLE_RATE = 8000;
    /**
     * 32000 bytes is 8000 samples/s × 2 bytes × 2 s. Audio arrives at 16000 bytes a second, so one
     * heartbeat's read fits with room for a late beat. The same size is used for each player's
     * buffer.
     */
    private static final int BUFFER_SIZE = SAMPLE_RATE * 2 * 2;

    /**
     * State of one own talk, from startTalking to endTalking; it is never reused.
     */
    static class TalkingSession {
        Conversation conversation;
        long startTime;
        /**
         * Monotonic start used for the time limit, so a wall-clock change cannot stretch or cut a
         * talk. startTime is the wall-clock value handed out and used in the WAV name.
         */
        long startUptime;
        /**
         * In milliseconds, since it is compared with elapsedRealtime differences.
         */
        long maxSpeakTime;
        boolean saveVoice;
        int priority;
        TalkingCallback callback;
        AudioRecord record;
        /**
         * Grows only when saveVoice is set, and then holds every chunk of the talk for the WAV.
         */
        ByteArrayOutputStream voice = new ByteArrayOutputStream();
    }

    TalkingSession talkingSession;

    private Context context;
    private PttCallback pttCallback;
    /**
     * Maps conversation to sender to player. The inner LinkedHashMap keeps senders in start order,
     * which is the order getTalkingMembers reports.
     */
    private final Map<Conversation, Map<String, AudioTrack>> talkingMembers = new HashMap<>();
    private final Set<Conversation> silentConversations = new HashSet<>();

    void init(Context context) {
        this.context = context;
    }

    void setPttCallback(PttCallback callback) {
        pttCallback = callback;
    }

    /**
     * Replaces talkingSession without ending one already there, so it is called only while no talk
     * runs. If the recorder cannot be opened, it is released, the callback gets -7 and the state
     * stays as it was.
     */
    void startTalking(Conversation conversation, long maxSpeakTime, boolean saveVoice, int priority, TalkingCallback callback) {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            callback.onRequestFail(conversation, -7);
            return;
        }
        TalkingSession session = new TalkingSession();
        session.conversation = conversation;
        session.startTime = System.currentTimeMillis();
        session.startUptime = SystemClock.elapsedRealtime();
        session.maxSpeakTime = maxSpeakTime;
        session.saveVoice = saveVoice;
        session.priority = priority;
        session.callback = callback;
        session.record = record;
        talkingSession = session;
        record.startRecording();
        callback.onStartTalking(conversation);
    }

    /**
     * Runs once a second: sends what was recorded since the last beat, and ends a talk out of time.
     */
    void heartbeat() {
        TalkingSession session = talkingSession;
        if (session == null) {
            return;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        // The non-blocking read takes whatever has collected, up to 32000 bytes. Zero or a
        // negative code sends nothing, but the time check below still runs.
        int length = session.record.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
        if (length > 0) {
            // Trimmed to the bytes actually read, so the sent chunk and the WAV hold no stale
            // buffer tail.
            byte[] chunk = Arrays.copyOf(buffer, length);
            // Samples are little-endian 16-bit, and the peak is the largest absolute value:
            // samples 0, 1000, 0, -1000 give 1000. abs works on the short promoted to int, so
            // -32768 yields 32768.
            ShortBuffer samples = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            int peak = 0;
            while (samples.hasRemaining()) {
                peak = Math.max(peak, Math.abs(samples.get()));
            }
            session.callback.onAmplitudeUpdate(peak);
            if (session.saveVoice) {
                session.voice.write(chunk, 0, length);
            }
            TalkStatusContent content = new TalkStatusContent();
            content.setVoice(chunk);
            send(session.conversation, content, 1000);
        }
        // Checked after sending, so the last chunk goes out before the end mark. With maxSpeakTime
        // 30000, the beat 30 s in ends the talk with reason 1.
        if (SystemClock.elapsedRealtime() - session.startUptime >= session.maxSpeakTime) {
            endTalking(1);
        }
    }

    void releaseTalking() {
        endTalking(0);
    }

    /**
     * Shared exit for release (0), time limit (1), yielding (2) and unInit (3). It returns at once
     * when no talk runs, so a second call does nothing.
     */
    private void endTalking(int reason) {
        TalkingSession session = talkingSession;
        if (session == null) {
            return;
        }
        // The recorder stops before the end mark is sent, so no chunk can follow the mark.
        session.record.stop();
        session.record.release();
        TalkStatusContent end = new TalkStatusContent();
        end.setEnd(true);
        send(session.conversation, end, 1000);
        if (session.saveVoice) {
            File file = new File(context.getCacheDir(), "ptt_" + session.startTime + ".wav");
            // A failed write sends nothing. If onCreateSoundMessageContent returns null, the saved
            // voice is not sent.
            if (writeWav(file, session.voice.toByteArray())) {
                SoundMessageContent sound = session.callback.onCreateSoundMessageContent(file.getAbsolutePath());
                if (sound != null) {
                    send(session.conversation, sound, 0);
                }
            }
        }
        // Cleared before onTalkingEnd, so the callback already sees the client as idle and can
        // request a new talk.
        talkingSession = null;
        session.callback.onTalkingEnd(session.conversation, reason);
    }

    /**
     * Writes a 44-byte WAV header followed by the raw PCM. The RIFF size is 36 plus the data
     * length, which is the file length minus 8. Byte rate 16000 and block align 2 follow from mono
     * 16-bit audio at 8000 Hz. For example, 2 s of voice is 32000 bytes, giving a RIFF size of
     * 32036 and a 32044-byte file. On an IO error it logs and returns false.
     */
    private static boolean writeWav(File file, byte[] pcm) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "write voice failed", e);
            return false;
        }
    }

    /**
     * Chunks and end marks are sent with expire duration 1000 and the saved sound message with 0.
     * No callback is passed, so the engine never learns whether a send worked.
     */
    private static void send(Conversation conversation, MessageContent content, int expireDuration) {
        ChatManager.Instance().sendMessage(conversation, content, null, expireDuration, null);
    }

    /**
     * A repeated start from a member already talking keeps the existing player, but the app is
     * told again. A new player starts at once, so chunks written later are heard as they arrive.
     */
    void onTalkStart(Message message) {
        Map<String, AudioTrack> members = talkingMembers.computeIfAbsent(message.conversation, c -> new LinkedHashMap<>());
        if (!members.containsKey(message.sender)) {
            AudioTrack player = new AudioTrack(PTTClient.getInstance().getPlayStreamType(), SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE, AudioTrack.MODE_STREAM);
            player.play();
            members.put(message.sender, player);
        }
        if (pttCallback != null) {
            pttCallback.onMemberStartTalking(message.conversation, message.sender);
        }
    }

    /**
     * Custom data is passed on before the player lookup, so it reaches the app even from a member
     * who is not talking. Other status from a sender with no player is ignored. An end mark
     * releases and forgets the player. Voice for a silent conversation is dropped, not held back.
     */
    void onTalkStatus(Message message) {
        TalkStatusContent content = (TalkStatusContent) message.content;
        if (content.getCustomData() != null && pttCallback != null) {
            pttCallback.onReceiveCustomData(message.conversation, message.sender, content.getCustomData());
        }
        Map<String, AudioTrack> members = talkingMembers.get(message.conversation);
        AudioTrack player = members == null ? null : members.get(message.sender);
        if (player == null) {
            return;
        }
        if (content.isEnd()) {
            members.remove(message.sender);
            player.release();
            if (pttCallback != null) {
                pttCallback.onMemberEndTalking(message.conversation, message.sender);
            }
        } else if (content.getVoice() != null && !silentConversations.contains(message.conversation)) {
            player.write(content.getVoice(), 0, content.getVoice().length);
        }
    }

    void onTalkRequest(Message message) {
        TalkingSession session = talkingSession;
        int priority = ((TalkRequestContent) message.content).getPriority();
        // Yields only to a request in the same conversation with a strictly higher priority; an
        // equal priority keeps the talk.
        if (session != null && session.conversation.equals(message.conversation) && session.priority < priority) {
            endTalking(2);
        }
    }

    List<String> getTalkingMembers(Conversation conversation) {
        Map<String, AudioTrack> members = talkingMembers.get(conversation);
        // Always a new list, empty rather than null, so callers cannot change the map.
        return members == null ? new ArrayList<>() : new ArrayList<>(members.keySet());
    }

    long getTalkingStartTime() {
        return talkingSession == null ? 0 : talkingSession.startTime;
    }

    Conversation getTalkingConversation() {
        return talkingSession == null ? null : talkingSession.conversation;
    }

    /**
     * Only playback of voice chunks is muted; starts, ends and custom data are still tracked and
     * reported.
     */
    void setSilent(Conversation conversation, boolean enable) {
        if (enable) {
            silentConversations.add(conversation);
        } else {
            silentConversations.remove(conversation);
        }
    }

    /**
     * Ends any own talk with reason 3, then releases every incoming player.
     */
    void destroy() {
        endTalking(3);
        for (Map<String, AudioTrack> members : talkingMembers.values()) {
            for (AudioTrack player : members.values()) {
                player.release();
            }
        }
        talkingMembers.clear();
    }
}
