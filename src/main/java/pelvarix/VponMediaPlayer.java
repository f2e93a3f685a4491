package pelvarix;

import android.media.MediaPlayer;

import com.vpon.view.VponVideoView;

/**
 * The player of a video ad. Its playback state travels with it when it moves between the inline
 * and the full screen VponVideoView; owner is the view that shows it now.
 */
public class VponMediaPlayer extends MediaPlayer {
    /**
     * The view showing the player now; null until a view takes it.
     */
    public VponVideoView owner = null;
    public boolean prepared = false;
    public boolean started = false;
    public boolean completed = false;
    public boolean muted = false;
    public boolean playWhenReady = false;
    public int quartile = 0;
}
