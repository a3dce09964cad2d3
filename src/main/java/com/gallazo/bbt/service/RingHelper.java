/*
 * Rings and vibrates through a process-wide singleton: start() begins a repeating vibration,
 * switches audio to ringtone mode and plays the raw ringtone once, and stop() undoes all three.
 * The isPlaying flag pairs the calls, so a second start() while ringing, or a stop() while idle,
 * does nothing. Playback completion or a player error calls stop() itself, so the end of the sound
 * ends the ring. The vibration repeats until then.
 */
package com.gallazo.bbt.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.gallazo.bbt.R;

public class RingHelper {
    private static String TAG = "RingHelper";
    private static Context sContext = null;
    private static RingHelper sInstance = null;
    private MediaPlayer mMediaPlayer = null;
    private AudioManager mAudioManager = null;
    private Vibrator mVibrator = null;
    private boolean isPlaying = false;

    private RingHelper(Context context) {
        // The context from the first instance() call is kept for every later ring, because the
        // singleton is built only once.
        sContext = context;
        mAudioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) sContext.getSystemService(sContext.VIBRATOR_SERVICE);
    }

    public static RingHelper instance(Context context) {
        if (sInstance == null) {
            sInstance = new RingHelper(context);
        }

        return sInstance;
    }

    public void start() {
        if (!isPlaying) {
            Log.i(TAG, "start");
            isPlaying = true;
            long[] pattern = {300, 500};
            // Waits 300 ms, vibrates 500 ms, and repeats from index 0 until cancel() in stop().
            mVibrator.vibrate(pattern, 0);
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            mMediaPlayer = MediaPlayer.create(sContext, R.raw.ringtone_long);
            mMediaPlayer.start();
            // Casting the numerator first gives float division, so a voice-call volume of 4 out of
            // 5 plays at 0.8.
            float volume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                    / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            mMediaPlayer.setVolume(volume, volume);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.i(TAG, "onCompletion");
                    stop();
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.i(TAG, "onError, what=" + what + ", extra=" + extra);
                    stop();
                    return false;
                }
            });
        }
    }

    public void stop() {
        if (isPlaying) {
            Log.i(TAG, "stop");
            isPlaying = false;
            mVibrator.cancel();
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;

                mAudioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }
}
