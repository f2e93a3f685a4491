/*
 * Plays a VponMediaPlayer on its surface and turns player callbacks and taps on the surface, mute
 * and full-screen controls into VideoEventListener calls. A player belongs to the view that last
 * took it, marked in its owner field; each control method checks owns(), so after the full-screen
 * view takes the shared player the inline one stops acting on it until it takes it back. Playback
 * state lives on the player (prepared, started, completed, quartile, muted, playWhenReady), so it
 * carries over the hand-over. While playing, a check repeated every 250 ms reports progress and
 * quartiles.
 */
package com.vpon.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.vpon.ads.R;

import java.io.IOException;

import pelvarix.VideoEventListener;
import pelvarix.VponMediaPlayer;

/**
 * Shows a video ad's VponMediaPlayer with its controls, and fires each VideoEventListener call
 * on its player event or control. The inline layout has a full screen control; the inline view
 * fires onExitFullscreen when it takes the player back from the full screen view.
 */
public class VponVideoView extends RelativeLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    /**
     * Progress poll period in ms.
     */
    public static final long PROGRESS_INTERVAL = 250;

    public VideoEventListener listener = null;
    public VponMediaPlayer player = null;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while this view owns a playing player, so pausing, completion or losing
     * the player ends the polling.
     */
    public final Runnable progressCheck = new Runnable() {
        @Override
        public void run() {
            checkProgress();
            if (owns() && player.isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public VponVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        surfaceView = findViewById(R.id.vpon_video_surface);
        // The player can only draw once the surface exists; these callbacks keep surfaceHolder in
        // step.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnClickListener(v -> onVideoTapped());
        findViewById(R.id.vpon_mute_btn).setOnClickListener(v -> toggleMute());
        View fullScreen = findViewById(R.id.vpon_fullscreen_btn);
        // Only the inline layout has this button, so the full-screen layout skips it.
        if (fullScreen != null) {
            fullScreen.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFullscreen();
                }
            });
        }
    }

    public void setVideoViewershipListener(VideoEventListener listener) {
        this.listener = listener;
    }

    /**
     * Preparation is asynchronous; onPrepared marks the player ready and starts it if playVideo
     * was already asked for.
     */
    public void setVideoPath(String path) throws IOException {
        VponMediaPlayer mediaPlayer = new VponMediaPlayer();
        mediaPlayer.setDataSource(path);
        take(mediaPlayer);
        mediaPlayer.prepareAsync();
    }

    public VponMediaPlayer getVponMediaPlayer() {
        return player;
    }

    public void setVponMediaPlayer(VponMediaPlayer mediaPlayer) {
        take(mediaPlayer);
        // The button marks the inline layout, so only taking the player back there is reported as
        // leaving full screen.
        if (findViewById(R.id.vpon_fullscreen_btn) != null && listener != null) {
            listener.onExitFullscreen();
        }
    }

    /**
     * Points the player's callbacks and display at this view and restarts the progress poll,
     * dropping any queued run so only one chain runs.
     */
    public final void take(VponMediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
        mediaPlayer.owner = this;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        handler.removeCallbacks(progressCheck);
        handler.post(progressCheck);
    }

    public final boolean owns() {
        return player != null && player.owner == this;
    }

    /**
     * Plays once the player is prepared; the first play is the ad's start.
     */
    public void playVideo() {
        if (!owns() || player.completed) {
            return;
        }
        // Remembered so onPrepared starts playback if the player isn't ready yet.
        player.playWhenReady = true;
        if (!player.prepared || player.isPlaying()) {
            return;
        }
        player.start();
        if (listener != null) {
            if (!player.started) {
                // Duration goes in seconds and volume as 0 or 1, e.g. 4000 ms unmuted gives
                // onStart(4.0, 1.0); the started flag makes later plays report onResume instead.
                listener.onStart(player.getDuration() / 1000f, player.muted ? 0f : 1f);
            } else {
                listener.onResume();
            }
        }
        player.started = true;
        handler.removeCallbacks(progressCheck);
        handler.post(progressCheck);
    }

    public void pauseVideo() {
        if (!owns()) {
            return;
        }
        // Cleared even before preparation, so onPrepared won't start the video.
        player.playWhenReady = false;
        if (player.prepared && player.isPlaying()) {
            player.pause();
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    public void resumeVideo() {
        playVideo();
    }

    public void releaseVideo() {
        handler.removeCallbacks(progressCheck);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void updateVideoLayout(RelativeLayout.LayoutParams layoutParams) {
        surfaceView.setLayoutParams(layoutParams);
    }

    public final void checkProgress() {
        if (!owns() || !player.prepared || player.getDuration() <= 0 || listener == null) {
            return;
        }
        // Percent played, e.g. 1500 of 4000 ms gives 37.5.
        double progress = 100.0 * player.getCurrentPosition() / player.getDuration();
        listener.onProgress(progress);
        // Catches up on every quartile passed since the last check: from quartile 0 at 60% it
        // fires first quartile, then midpoint, and stops at 2; it never goes past 3, as the end is
        // reported by onComplete.
        while (player.quartile < 3 && progress >= 25 * (player.quartile + 1)) {
            player.quartile++;
            if (player.quartile == 1) {
                listener.onFirstQuartile();
            } else if (player.quartile == 2) {
                listener.onMidPoint();
            } else {
                listener.onThirdQuartile();
            }
        }
    }

    /**
     * A tap replays a finished video, else opens the ad's click-through.
     */
    public final void onVideoTapped() {
        if (listener == null) {
            return;
        }
        // Replay resets the completion flag and the quartile count so the quartile events fire
        // again, and restarts polling, which stopped at completion.
        if (owns() && player.completed) {
            player.completed = false;
            player.quartile = 0;
            player.seekTo(0);
            player.start();
            listener.onRewind();
            handler.post(progressCheck);
        } else {
            listener.onClickThrough();
        }
    }

    public final void toggleMute() {
        if (!owns()) {
            return;
        }
        player.muted = !player.muted;
        float volume = player.muted ? 0f : 1f;
        player.setVolume(volume, volume);
        if (listener != null) {
            if (player.muted) {
                listener.onMute();
            } else {
                listener.onUnMute();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.prepared = true;
        if (listener != null) {
            listener.onLoaded();
        }
        if (player.playWhenReady) {
            playVideo();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A last progress check comes first so quartiles not yet reported fire before onComplete.
        checkProgress();
        player.completed = true;
        handler.removeCallbacks(progressCheck);
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            // Reports extra when it carries a code, else what; returning true marks the error
            // handled, so MediaPlayer won't then call onCompletion.
            listener.onError(extra != 0 ? extra : what);
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (listener == null) {
            return false;
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            listener.onBufferStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            listener.onBufferFinished();
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (owns()) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (owns()) {
            player.setDisplay(null);
        }
    }
}
