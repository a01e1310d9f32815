/*
 * Keeps at most one MediaRecorder and one MediaPlayer, each released before a new one is made.
 * OnCreate must run first: it creates the voice folder under the app's files directory and sets
 * voiceDir, where each recording is named by its start time in milliseconds with an .amr
 * extension. stopTalk reports the finished clip to Unity and remembers it for playLocalVoice,
 * while stopPlayMusic stops playback only for the path that is playing. When recording or playback
 * fails, the error is logged and the recorder or player is released.
 */
package com.union.voice;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.union.util.PhoneTools;

import java.io.File;
import java.io.IOException;

/**
 * Voice chat: records the microphone into clips under voiceDir and plays clips back.
 */
public class IatVoice {

    public String voiceDir;

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private String mRecordingPath;
    private String mLastClipPath;
    private String mPlayingPath;

    public void OnCreate(Activity activity) {
        File dir = new File(activity.getFilesDir(), "voice");
        dir.mkdirs();
        voiceDir = dir.getPath();
    }

    public void StartToRecordVoice() {
        // Drops any recorder still held, so a second start without stopTalk discards the
        // unfinished clip and begins a new one.
        releaseRecorder();
        mRecordingPath = new File(voiceDir, System.currentTimeMillis() + ".amr").getPath();
        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, all before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(mRecordingPath);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e("IatVoice", "record E : " + e.getMessage());
            // The recorder is released and set to null, so a later stopTalk returns without
            // sending a path.
            releaseRecorder();
        }
    }

    /**
     * Ends the recording and sends the clip's full path to Unity under "GetTalkPath".
     */
    public void stopTalk() {
        if (mRecorder == null) {
            return;
        }
        mRecorder.stop();
        releaseRecorder();
        // The path is kept only after a successful stop, so playLocalVoice replays the last
        // finished clip.
        mLastClipPath = mRecordingPath;
        PhoneTools.CBUnity("GetTalkPath", mLastClipPath);
    }

    public void playMusic(String path) {
        releasePlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
            // Set only once start succeeds, so a path that failed to play is never matched by
            // stopPlayMusic.
            mPlayingPath = path;
        } catch (IOException | RuntimeException e) {
            Log.e("IatVoice", "play E : " + e.getMessage());
            releasePlayer();
        }
    }

    public void stopPlayMusic(String path) {
        // Compares with the path of the last successful playMusic: stopping other.amr while
        // clip.amr plays changes nothing.
        if (mPlayer != null && path != null && path.equals(mPlayingPath)) {
            mPlayer.stop();
            releasePlayer();
        }
    }

    public void playLocalVoice() {
        if (mLastClipPath != null) {
            playMusic(mLastClipPath);
        }
    }

    /**
     * Each release checks for null first, so calling this with nothing open does nothing.
     */
    public void ReleaseSoundResource() {
        releaseRecorder();
        releasePlayer();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            // Cleared together with the player, so no path is remembered once the player is gone.
            mPlayingPath = null;
        }
    }
}
