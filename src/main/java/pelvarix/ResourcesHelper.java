/*
 * Supplies the mraid and Open Measurement scripts as text, caching each in its own
 * SharedPreferences file under the same two keys: the script and the time of its last successful
 * download. Each getter starts a background download once 24 hours have passed since that time,
 * then returns the cached script if one exists. Without a cache, the mraid script is downloaded on
 * the calling thread and the OM script is read from a bundled asset. Background downloads update
 * the cache only for later calls.
 */
package pelvarix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ResourcesHelper {

    public WeakReference<Context> contextRef;

    public ResourcesHelper(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public String getMraidJs() throws IOException {

        Logger.debug("ResourcesHelper", "getMraidJsResource invoked!!");

        final String MRAID_JS_URL = "https://m.adsdk.example/sdk/a-mraid3.js";
        String serviceJs = "";

        SharedPreferences sharedPreferences = contextRef.get().getSharedPreferences("_vp0n_mraid", Context.MODE_PRIVATE);

        // With no stored time the mark is 0, so the first call is always due: a background
        // download starts and the synchronous fetch below also runs.
        if (isUpdateDue(sharedPreferences)) {
            // request URL carries the current date as query
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            Calendar calendar = Calendar.getInstance();
            // A yyyyMMdd stamp as the query makes the URL differ from one day to the next.
            String updateDueMark = simpleDateFormat.format(calendar.getTime());

            final String REQ_URL = MRAID_JS_URL + "?" + updateDueMark;
            Thread bgThread = new Thread(new ResourcesHelper.UpdateServiceJsRunnable(sharedPreferences, REQ_URL));
            bgThread.start();
        } else {
            Logger.info("ResourcesHelper", "getMraidJsResource.doesn't need update this time");
        }

        long lastTimeMark = sharedPreferences.getLong("_vpon_JS_last_check_time", 0);
        Logger.debug("ResourcesHelper", "getMraidJsResource.lastTimeMark : " + lastTimeMark);

        serviceJs = sharedPreferences.getString("_vpon_Js", "");
        Logger.debug("ResourcesHelper", "getMraidJsResource.serviceJs : " + serviceJs);

        // The cache is used only when both a nonzero time and nonempty text are stored.
        if (lastTimeMark != 0 && !serviceJs.isEmpty()) {
            Logger.debug("ResourcesHelper", "------> getMraidJsResource from sharedPreference");
            return serviceJs;
        } else {
            return ResourceLoader.loadFromUrl(contextRef.get(), MRAID_JS_URL);

        }
    }


    public String getOpenMeasurementJs() {

        Logger.debug("ResourcesHelper", "getOpenMeasurementServiceResource invoked!!");
        final String OM_SDK_JS_URL = "https://m.adnetwork.example/om/omsdk-latest.js";
        // A separate preferences file keeps these keys apart from the mraid cache.
        SharedPreferences sharedPreferences = contextRef.get().getSharedPreferences("_vpon_0pen_measurement", Context.MODE_PRIVATE);
        String serviceJs = "";

        if (isUpdateDue(sharedPreferences)) {
            Thread bgThread = new Thread(new ResourcesHelper.UpdateServiceJsRunnable(sharedPreferences, OM_SDK_JS_URL));
            bgThread.start();
        } else {
            Logger.info("ResourcesHelper", "getOpenMeasurementServiceResource.doesn't need update this time");
        }

        long lastTimeMark = sharedPreferences.getLong("_vpon_JS_last_check_time", 0);
        Logger.debug("ResourcesHelper", "getOpenMeasurementServiceResource.lastTimeMark : " + lastTimeMark);

        serviceJs = sharedPreferences.getString("_vpon_Js", "");
        Logger.debug("ResourcesHelper", "getOpenMeasurementServiceResource.serviceJs : " + serviceJs);

        if (lastTimeMark != 0 && !serviceJs.isEmpty()) {
            Logger.debug("ResourcesHelper", "------> getOpenMeasurementServiceResource from sharedPreference");
            return serviceJs;
        } else {
            // bundled
            return ResourceLoader.loadAsset(contextRef.get(), "vpon_omsdk-v1.js");
        }
    }

    public final boolean isUpdateDue(SharedPreferences sharedPreferences) {

        // This is 86,400,000 ms: with the last success at time T, a call at T + 23 h is not due
        // and a call at T + 24 h is. A stored time later than now gives a negative difference and
        // is not due.
        final long updatePeriod = 24 * 60 * 60 * 1000;

        long lastTimeMark = sharedPreferences.getLong("_vpon_JS_last_check_time", 0);
        Logger.debug("ResourcesHelper", "js-lastTimeMark : " + lastTimeMark);

        long now = System.currentTimeMillis();

        return ((now - lastTimeMark) >= updatePeriod);
    }

    /**
     * An inner class, so run can read the outer contextRef.
     */
    public class UpdateServiceJsRunnable implements Runnable {

        public String url;
        public SharedPreferences sharedPreferences;

        public UpdateServiceJsRunnable(SharedPreferences sharedPreferences, String url) {
            this.sharedPreferences = sharedPreferences;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                String tmpJs = ResourceLoader.loadFromUrl(contextRef.get(), url);
                Logger.debug("UpdateServiceJsRunnable", "bodyResponse.body.string : " + tmpJs);

                // An empty body or an IOException leaves the stored time unchanged, so the
                // download stays due and each later getter call starts another attempt.
                if (!tmpJs.isEmpty()) {
                    // The time and the script go in one edit, which is applied asynchronously.
                    sharedPreferences.edit().putLong("_vpon_JS_last_check_time", System.currentTimeMillis()).putString("_vpon_Js", tmpJs).apply();
                    Logger.debug("UpdateServiceJsRunnable", "------> serviceJs updated!!");
                }

            } catch (IOException ioEx) {
                // do nothing
            }
        }
    }

}
