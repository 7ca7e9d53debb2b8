/*
 * Plays one audio source at a time for scheme requests that carry a callback: an asset under the
 * audio/ folder or an http(s) URL. handleCommand dispatches play, pause and stop. Play stores the
 * request's callback in pendingCallback. startPlayback then builds a fresh MediaPlayer, which
 * prepares asynchronously and starts itself in onPrepared. currentPath names the source loaded
 * into player and is reset to empty whenever the player is released, so a repeated play of the
 * same source resumes instead of reloading. The stored callback is answered by onCompletion with
 * true or by onError with false.
 */
package app.flutter.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import app.scheme2.SchemeCallback;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;

public class AudioPlayerManager {

    public MediaPlayer player;

    //对外暴露的实例
    public static AudioPlayerManager instance;

    /**
     * Creates the shared instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each creating a manager.
     */
    public static AudioPlayerManager getInstance(){
        if(instance == null){
            synchronized(AudioPlayerManager.class){
                if(instance == null){
                    instance = new AudioPlayerManager();
                }
            }
        }
        return instance;
    }

    public final void logInfo(String msg) {
        Log.i("AudioPlayerManager", msg);
    }

    /**
     * 当前播放的语音文件路径
     */
    public String currentPath;

    /**
     * Ignored when type is empty or the request has no callback; type is matched ignoring case.
     * "pause" and "stop" answer at once. "play" answers when playback completes, or with false
     * when its source can't be opened or played.
     */
    public void handleCommand(SchemeRequest request, String type, String path) {
        logInfo("handler type:" + type + " path:" + path);
        if (TextUtils.isEmpty(type)) {
            return;
        }
        SchemeCallback callback = request.getCallback();
        if (callback == null) {
            return;
        }

        if ("pause".equalsIgnoreCase(type)) {
            boolean result = pausePlayback();
            SchemeResponse response = new SchemeResponse();
            response.put("result", result);
            callback.onSuccess(response);
        } else if ("stop".equalsIgnoreCase(type)) {
            boolean result = stopPlayback();
            SchemeResponse response = new SchemeResponse();
            response.put("result", result);
            callback.onSuccess(response);
        } else if ("play".equalsIgnoreCase(type)) {
            if (TextUtils.isEmpty(path)) {
                SchemeResponse response = new SchemeResponse();
                response.put("result", false);
                callback.onSuccess(response);
                return;
            }
            // Overwrites any earlier pending callback, so only the latest play request is answered.
            pendingCallback = callback;
            // Any path starting with http, which includes https, is treated as a URL; everything
            // else is an asset name relative to audio/.
            if (path.startsWith("http")) {
                playUrl(path);
            } else {
                playAudio(request.getContext(), path);
            }
        }
    }

    /**
     * Holds the callback of the latest play request that is still waiting for playback to end. It
     * is cleared once onCompletion or onError answers it; pause and stop leave it untouched.
     */
    public SchemeCallback pendingCallback;

    /**
     * 播放本地音频文件
     */
    public void playAudio(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Asset paths are compared with the audio/ prefix added, as stored in currentPath. For
        // example, a second play of a.mp3 while the player still holds audio/a.mp3 calls start on
        // it. After completion currentPath is empty, so the asset is reloaded.
        if (("audio/" + path).equalsIgnoreCase(currentPath)) {
            player.start();
        } else {
            startPlayback(context, "audio/" + path);
        }
    }

    /**
     * 播放在线音频地址
     */
    public final void playUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (url.equalsIgnoreCase(currentPath)) {
            player.start();
        } else {
            // A null context makes startPlayback pass the string straight to setDataSource instead
            // of opening it as an asset.
            startPlayback(null, url);
        }
    }

    /**
     * 释放播放器
     */
    public final void releasePlayer() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        // Clearing currentPath together with the player keeps the rule that a non-empty
        // currentPath means a live player, which the resume branches in playAudio and playUrl rely
        // on.
        currentPath = "";
        player = null;
    }

    public final void startPlayback(Context context, String path) {
        try {
            // An existing player is released first, so the recursive call finds player null and
            // recurses at most once.
            if (player != null) {
                releasePlayer();
                startPlayback(context, path);
                return;
            }
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> onPrepared(mp));

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);

            player.setOnBufferingUpdateListener((mp, percent) -> onBufferingUpdate(mp, percent));
            player.setOnCompletionListener(mp -> onCompletion(mp));
            player.setOnErrorListener((mp, what, extra) -> onError());

            // Set before the data source is opened; if opening throws, onError releases the player
            // and resets currentPath to empty.
            currentPath = path;
            if (context == null) {
                player.setDataSource(path);
            } else {
                // The asset's offset and length are passed so MediaPlayer reads only that asset's
                // bytes from the shared descriptor.
                AssetFileDescriptor fileDescriptor = context.getAssets().openFd(path);
                player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            }
            player.prepareAsync();
        } catch (Throwable t) {
            t.printStackTrace();
            logInfo("init failed Throwable:" + t.toString());
            // Failures during setup take the same path as playback errors, so the pending play
            // request gets result false.
            onError();
        }
    }

    /**
     * 暂停
     */
    public boolean pausePlayback() {
        // With no player the call throws NullPointerException, which is caught here and reported
        // as false.
        try {
            player.pause();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            logInfo("pauseAudio failed Throwable:" + t.toString());
            return false;
        }
    }

    /**
     * 继续播放
     */
    public final boolean startPlayer() {
        try {
            player.start();
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            logInfo("startAudio failed Throwable:" + t.toString());
            return false;
        }
    }

    /**
     * 停止播放声音
     *
     * @return true-表示正常停止并且释放播放器资源
     */
    public boolean stopPlayback() {
        // With no player this also reports false. On success the player is released and both
        // player and currentPath are reset, so the next play reloads its source.
        try {
            player.stop();
            currentPath = "";
            player.release();
            player = null;
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            logInfo("stopAudio failed Throwable:" + t.toString());
            return false;
        }
    }

    private void onPrepared(MediaPlayer mp) {
        logInfo("Voice异步文件准备完成");
        // getDuration returns milliseconds and integer division truncates, so 65400 ms logs as 65.
        int duration = mp.getDuration() / 1000;
        logInfo("Voice异步文件时长 " + duration);
        startPlayer();
    }

    private void onBufferingUpdate(MediaPlayer mp, int percent) {
        logInfo("Voice进度 " + percent + "%");
        int duration = mp.getDuration() / 1000;
        logInfo("Voice文件长度 " + duration);
    }

    private void onCompletion(MediaPlayer mp) {
        logInfo("播放完成");
        // The player is released before the callback is answered, so a play issued from the
        // callback starts from a fresh player.
        releasePlayer();
        if (pendingCallback != null) {
            SchemeResponse response = new SchemeResponse();
            response.put("result", true);
            pendingCallback.onSuccess(response);
            pendingCallback = null;
        }
    }

    /**
     * A source that can't be opened or played: releases the player, then answers the pending play
     * request with result false. Returning true tells MediaPlayer not to call onCompletion too.
     */
    private boolean onError() {
        releasePlayer();
        if (pendingCallback != null) {
            SchemeResponse response = new SchemeResponse();
            response.put("result", false);
            pendingCallback.onSuccess(response);
            pendingCallback = null;
        }
        return true;
    }
}
