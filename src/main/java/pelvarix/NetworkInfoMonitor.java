/*
 * Reads the type of the active network through ConnectivityManager, after a permission check. One
 * instance is kept in a static field and is made again whenever a different context is asked for.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;

/**
 * Reads the type of the active network (a ConnectivityManager TYPE_ value).
 */
public final class NetworkInfoMonitor extends BaseNetworkHolder {
    public static final int wifiNetworkType = ConnectivityManager.TYPE_WIFI;
    public static NetworkInfoMonitor instance = null;

    public static NetworkInfoMonitor getInstance(Context context) {
        // Contexts are compared by identity, so a new context, or one whose weak reference was
        // cleared, replaces the stored instance.
        if (instance == null || instance.contextRef.get() != context) {
            instance = new NetworkInfoMonitor(context);
        }
        return instance;
    }

    public NetworkInfoMonitor(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.permissionChecker = new PermissionHelper(context);
    }

    /**
     * The active network's type, or -1 with no network or no permission to read it.
     */
    @SuppressLint("MissingPermission")
    public int getNetworkType() {
        Context context = contextRef.get();
        // -1 is returned when the context is gone or the permission check fails, before the system
        // service is touched.
        if (context == null || !permissionChecker.hasNetworkStatePermission()) {
            return -1;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // On Wi-Fi this gives ConnectivityManager.TYPE_WIFI, which equals wifiNetworkType; with no
        // active network it gives -1.
        return info == null ? -1 : info.getType();
    }
}
