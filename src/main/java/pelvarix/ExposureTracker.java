package pelvarix;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Watches the share of a view that is visible on screen, in percent, from its visible rectangle.
 * It checks on the main thread every CHECK_INTERVAL ms from construction until close().
 */
public abstract class ExposureTracker {
    public static final long CHECK_INTERVAL = 100;

    public final View view;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public double exposure = -1;
    public Rect lastRect = null;
    public boolean exposed = false;
    public final Runnable check = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    public ExposureTracker(View view) {
        this.view = view;
        start();
    }

    /**
     * The view's size and position changed how much of it is visible.
     */
    public abstract void onExposureChanged(double exposure, Rect lastRect);

    /**
     * Half of the view or more was visible, for the first time.
     */
    public abstract void onExposed();

    public double getExposure() {
        return exposure;
    }

    public Rect getLastRect() {
        return lastRect;
    }

    public void start() {
        handler.removeCallbacks(check);
        handler.post(check);
    }

    public void close() {
        handler.removeCallbacks(check);
    }

    public final void update() {
        Rect rect = new Rect();
        double now = 0;
        long area = view == null ? 0 : (long) view.getWidth() * view.getHeight();
        if (area > 0 && view.isShown() && view.getGlobalVisibleRect(rect)) {
            now = 100.0 * rect.width() * rect.height() / area;
        } else {
            rect = null;
        }
        if (now != exposure || (rect != null && !rect.equals(lastRect))) {
            exposure = now;
            lastRect = rect;
            onExposureChanged(exposure, lastRect);
        }
        if (!exposed && exposure >= 50) {
            exposed = true;
            onExposed();
        }
    }
}
