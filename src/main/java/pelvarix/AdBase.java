/*
 * Declares what every ad unit offers: readiness, its Android context and activity, a view and Vpon
 * listener, loading with request parameters, ad data of type T, and error and event reporting.
 */
package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;

public interface AdBase<T> extends AdCallback {

    interface AdBaseCallback<T> {

    }

    boolean isReady();

    Context getContext();

    void attachActivity(Activity activity);
    void setView(View view);
    View getView();
    void setAdListener(VponAdListener vponAdListener);

    /**
     * Takes the callback as a raw type.
     */
    void loadAd(AdRequestParams adRequestParams, AdBaseCallback adBaseCallback);
    void setAdData(T adConfig);
    T getAdData();
    void updateAdData(T adConfig);
    void onAdError(VponAdRequest.VponErrorCode errorCode);
    void sendEvent(String eventType);
}
