package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

public class ResourcesHelperTest extends AdServerTestBase {

    @Test
    public void mraidScriptIsFetchedThenServedFromTheDailyCache() throws Exception {
        ResourcesHelper helper = new ResourcesHelper(app);
        String served = helper.getMraidJs();
        assertTrue(served.contains("setPlacementType"));
        SharedPreferences cache = app.getSharedPreferences("_vp0n_mraid", Context.MODE_PRIVATE);
        await(() -> cache.getLong("_vpon_JS_last_check_time", 0) != 0);
        assertEquals(served, cache.getString("_vpon_Js", ""));
        // the refresh asked for the dated script; the cached one needs no request
        assertTrue(server.requests("/sdk/a-mraid3.js?").get(0).matches("/sdk/a-mraid3.js\\?\\d{8}"));
        int asked = server.requests.size();
        assertEquals(served, helper.getMraidJs());
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void openMeasurementScriptFallsBackToTheBundledOne() throws Exception {
        String bundled = new ResourcesHelper(app).getOpenMeasurementJs();
        assertTrue(bundled.contains("bundled as the fallback"));
        SharedPreferences cache = app.getSharedPreferences("_vpon_0pen_measurement", Context.MODE_PRIVATE);
        await(() -> cache.getString("_vpon_Js", "").contains("stand-in server"));
        assertEquals(cache.getString("_vpon_Js", ""), new ResourcesHelper(app).getOpenMeasurementJs());
    }
}
