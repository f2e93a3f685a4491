package pelvarix;

/**
 * Marks a video ad ready to play, or not, and tells the app that it loaded.
 */
public final class AdLoadHelper {

    public static void markLoaded(VideoAdController controller, boolean loaded) {
        controller.showable = loaded;
        if (loaded) {
            controller.notifyLoaded();
        }
    }
}
