/*
 * Specialises the ad-unit contract to AdConfig data for an ad shown in a WebView with MRAID
 * support, and groups the listener, action and page-hook types that such a container uses.
 */
package pelvarix;

import android.graphics.Rect;
import android.location.Location;
import android.webkit.WebView;

public interface AdContainer extends AdBase<AdConfig> {

    /**
     * Each constant carries the lowercase text that getLabel returns.
     */
    enum Orientation {
        NONE("none"),
        PORTRAIT("portrait"),
        LANDSCAPE("landscape");

        public String label;

        Orientation(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    interface DataListener {
        void onDataChanged(AdConfig adConfig);
    }

    interface AdActions {
        void setPlacementType(String placementType);
        void setSize(int width, int height);
        void loadContent(String jsInjection, String adContent, String mimeType, boolean reload);
        void pause();
        void resume();
        void setScale(double scale, Rect screenRect);
        void close();
        void setLocation(Location location);
        void setVideoType(int videoType);
    }

    /**
     * Page-lifecycle hooks that MraidWebViewClient calls when a page starts, when it is still
     * loading three seconds later, and when it finishes.
     */
    interface WebViewHook {
        void onPageStarted(WebView webView);
        void onPageReady(WebView webView);
        void onPageFinished(WebView webView);
    }

    /**
     * Binds the base callback to AdConfig and adds nothing.
     */
    interface ContainerCallback extends AdBase.AdBaseCallback<AdConfig> {

    }

    Rect getBounds();
    void setMraidEnabled(boolean isEnabled);
    boolean isAdReady();
    AdContainer.WebViewHook getWebViewHook();
    void addDataListener(DataListener listener);

}
