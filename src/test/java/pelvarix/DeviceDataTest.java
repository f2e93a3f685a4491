package pelvarix;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeviceDataTest extends AdServerTestBase {

    @Test
    public void androidIdAndItsHashes() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DeviceInfo device = DeviceInfo.getInstance(app);
        assertEquals("a1b2c3d4e5f60718", device.getAndroidId());
        assertEquals("6d7e9146fdc6416658b5e148489e7172", device.getAndroidIdMd5());
        assertEquals("63b642923568a42f9247afc1768ea95c72a4d588", device.getAndroidIdSha1());
    }

    @Test
    public void advertisingIdIsFetchedOnceThenAnsweredFromItsCache() throws Exception {
        long before = System.currentTimeMillis();
        String id = DeviceInfo.getInstance(app).fetchAdvertisingId();
        SharedPreferences playServices = app.getSharedPreferences("play_services_stand_in_ad_id", 0);
        assertEquals(playServices.getString("id", null), id);
        SharedPreferences stored = app.getSharedPreferences("_vpon_advertisingId", 0);
        assertEquals(id, stored.getString("_vpon_advertisingId", null));
        assertFalse(stored.getBoolean("_vpon_limit_ad_tracking", true));
        long time = stored.getLong("_vpon_last_check_time", 0);
        assertTrue(time >= before && time <= System.currentTimeMillis());

        playServices.edit().putString("id", "changed").commit();
        DeviceInfo device = new DeviceInfo(app);
        assertEquals(id, device.fetchAdvertisingId());

        // the background update may run again on the same instance
        DeviceInfo.advertisingId = "";
        device.updateAdvertisingId();
        device.updateAdvertisingId();
        await(() -> id.equals(DeviceInfo.getAdvertisingId()));
    }

    @Test
    public void permissionsWithSomeAndWithAllGranted() throws Exception {
        PermissionHelper permissions = new PermissionHelper(app);
        // Robolectric's grantPermissions does not reach PackageManager.checkPermission:
        // that reads the granted flags of the package's requested permissions
        grant(ACCESS_COARSE_LOCATION);
        assertTrue(permissions.hasLocationPermission());
        assertEquals(1, permissions.getLocationPermissionLevel());
        assertFalse(permissions.checkPermissions(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
        assertEquals("", new DeviceInfo(app).getMacAddress());

        grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        assertEquals(3, permissions.getLocationPermissionLevel());
        assertTrue(permissions.checkPermissions(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
    }

    private void grant(String... requested) throws Exception {
        PackageManager packageManager = app.getPackageManager();
        PackageInfo info = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        info.requestedPermissions = requested;
        info.requestedPermissionsFlags = new int[requested.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(packageManager).installPackage(info);
    }

    @Test
    public void imageDownloadCachesTheServedBytesOrFails() throws Exception {
        List<String> got = new ArrayList<>();
        List<File> files = new ArrayList<>();
        ImageDownloadTask.Callback callback = new ImageDownloadTask.Callback() {
            @Override
            public void onImageLoaded(String url, ImageDownloadTask.Source source) {
                got.add(url + " " + source);
            }

            @Override
            public void onImageReady() {
                got.add("ready");
            }

            @Override
            public void onDownloadFailed() {
                got.add("failed");
            }
        };
        String url = server.base() + "/img/ad.png";
        ImageDownloadTask task = new ImageDownloadTask(app, callback, files::add);
        task.setUrl(url);
        task.setSource(ImageDownloadTask.Source.ONLINE);
        task.execute(url);
        await(() -> files.size() == 1);
        assertEquals(List.of(url + " ONLINE"), got);
        assertEquals(app.getCacheDir(), files.get(0).getParentFile());
        assertArrayEquals("\0\0\0\u0018ftypmp42 stand-in media /img/ad.png".getBytes(UTF_8),
                Files.readAllBytes(files.get(0).toPath()));

        new ImageDownloadTask(app, callback, files::add).execute(server.base() + "/img-missing");
        await(() -> files.size() == 2);
        assertEquals(List.of(url + " ONLINE", "failed"), got);
        assertNull(files.get(1));
        assertEquals(1, server.requests("/img-missing").size());
    }
}
