/*
 * Plays short system tones for four events (read success, write success, failure and prompt)
 * through one ToneGenerator, which is created in the constructor on the music stream at volume 80.
 * Each event method logs at info level and then calls play. play does nothing when the generator
 * could not be built and ignores runtime errors from startTone. release frees the shared
 * generator.
 */
package com.quamevan.hhc.nfc.feedback;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * 声音反馈：用系统 {@link ToneGenerator} 播放提示音（读出 / 写入 / 失败 / 提示）。
 *
 * <p>ToneGenerator 走 STREAM_MUSIC；构造失败时所有播放静默跳过（仅打 WARN 日志）。
 */
public class SoundFeedback {

    private static final String TAG = "HHC_NFC";

    /** 整个生命周期复用同一个 ToneGenerator。 */
    private final ToneGenerator tone;

    /** 提示声时长（ms）。 */
    private static final int TONE_DURATION_MS = 600;

    public SoundFeedback() {
        ToneGenerator t = null;
        try {
            t = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);  // 80/100 音量
        } catch (RuntimeException e) {
            // 构造失败：保持 null，播放时静默
        }
        // Building into the local t lets the final field be set exactly once. It becomes null when
        // construction threw, so play and release test for null instead of catching again.
        this.tone = t;
    }

    /** 读出成功：TONE_PROP_BEEP。 */
    public void readSuccess() {
        Log.i(TAG, "sound: readSuccess");
        play(ToneGenerator.TONE_PROP_BEEP);
    }

    /** 写入成功：双 beep TONE_PROP_BEEP2。 */
    public void writeSuccess() {
        Log.i(TAG, "sound: writeSuccess");
        play(ToneGenerator.TONE_PROP_BEEP2);
    }

    /** 失败：TONE_PROP_NACK。 */
    public void failure() {
        Log.i(TAG, "sound: failure");
        play(ToneGenerator.TONE_PROP_NACK);
    }

    /** 需用户操作：TONE_PROP_PROMPT。 */
    public void prompt() {
        Log.i(TAG, "sound: prompt");
        play(ToneGenerator.TONE_PROP_PROMPT);
    }

    private void play(int toneType) {
        if (tone == null) {
            Log.w(TAG, "sound: ToneGenerator unavailable (null) -- silent");
            return;
        }
        try {
            // startTone returns without waiting for the 600 ms tone to finish, so callers are not
            // held up by the sound.
            tone.startTone(toneType, TONE_DURATION_MS);
        } catch (RuntimeException e) {
            // 播放失败忽略
        }
    }

    /** 释放资源。 */
    public void release() {
        if (tone != null) {
            try { tone.release(); } catch (RuntimeException e) {
                // 释放失败忽略
            }
        }
    }
}
