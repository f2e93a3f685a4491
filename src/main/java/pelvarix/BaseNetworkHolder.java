package pelvarix;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * What the device and network readers share: the context, the permission checks, and whether
 * privacy rules keep the device's ids from being read.
 */
public abstract class BaseNetworkHolder {
    public WeakReference<Context> contextRef;
    public PermissionHelper permissionChecker;
    public boolean privacyRestricted = false;
}
