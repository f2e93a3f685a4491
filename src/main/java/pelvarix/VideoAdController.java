package pelvarix;

import com.vpon.view.VponVideoView;

public interface VideoAdController extends AdBase<VideoAdData> {

    interface VideoAdCallback extends AdBase.AdBaseCallback<VideoAdData> {

    }

    void attachView(VponVideoView adVideoView, int videoContentType);
    void loadVideo(String cacheFilePath, AdBase.AdBaseCallback videoAdController);
    void play();
    void pause();
    void stop();
}
