/*
 * Answers whether the host app holds given Android permissions by asking the package manager about
 * the app's own package through a weakly held context. The named checks require every listed
 * permission, except the location check, which accepts either one. The level methods pack two
 * grants into a single number.
 */
package pelvarix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

/**
 * Permission access object.
 */
public final class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    /**
     * Held weakly so the helper does not keep the context alive; once it is cleared, every check
     * returns false.
     */
    public WeakReference<Context> contextRef;

    public PermissionHelper(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public boolean hasAccountsPermission() {
        return checkPermissions(true, Manifest.permission.GET_ACCOUNTS);
    }

    public boolean hasNetworkStatePermission() {
        return checkPermissions(true, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public boolean hasPhoneStatePermission() {
        return checkPermissions(true, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasWifiStatePermission() {
        return checkPermissions(true, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public boolean hasChangeWifiPermission() {
        return checkPermissions(true, Manifest.permission.CHANGE_WIFI_STATE);
    }

    public boolean hasLocationPermission() {
        return checkPermissions(false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Bit sum: 1 for read and 2 for write, so 3 means both and 0 means neither.
     */
    public int getStoragePermissionLevel() {
        int level = 0;

        if (checkPermissions(true, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            level += 1;
        }

        if (checkPermissions(true, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            level += 2;
        }

        return level;
    }

    /**
     * Same scheme: 1 for coarse and 2 for fine location.
     */
    public int getLocationPermissionLevel() {
        int level = 0;

        if (checkPermissions(true, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            level += 1;
        }

        if (checkPermissions(true, Manifest.permission.ACCESS_FINE_LOCATION)) {
            level += 2;
        }

        return level;
    }

    public final boolean checkPermissions(boolean ifAllOK, String ... permissions) {
        boolean permissionOK = false;

        if (contextRef == null || contextRef.get() == null) {
            return false;
        }

        PackageManager packageManager = contextRef.get().getPackageManager();
        String packageName = contextRef.get().getPackageName();
        int permissionCounts = 0;
        int grantedCounts = 0;

        for (String permission : permissions) {
            // The log line queries the package manager a second time for the same permission.
            Logger.debug(TAG, "packageManager.checkPermission(" + permission + ", " + packageName + ") : " + packageManager.checkPermission(permission, packageName));
            if (packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
                ++grantedCounts;
            }
        }

        permissionCounts = permissions.length;

        Logger.debug(TAG, "grantedCounts : " + grantedCounts);
        Logger.debug(TAG, "permissionLength : " + permissionCounts);

        // With two permissions and one granted, ifAllOK false gives true, while ifAllOK true
        // compares 1 with 2 and gives false. With none granted, the result is true only for an
        // empty permission list, where 0 equals 0.
        if (grantedCounts > 0) {
            if (!ifAllOK) {
                permissionOK = true;
            } else {
                permissionOK = (grantedCounts == permissionCounts);
            }
        } else {
            permissionOK = (grantedCounts == permissionCounts);
        }

        return permissionOK;
    }

}
