/*
 * Collects device and app facts for ad requests: screen size and orientation, locale, API level,
 * app version and identity, Wi-Fi MAC, Android ID and its hashes, launchable packages, accounts
 * and the Google advertising ID. getInstance hands out one shared object. Its constructor keeps
 * the context weakly and fetches the window, Wi-Fi and account services and a private preferences
 * file once. The MAC and Android ID getters return empty or null when the inherited
 * privacyRestricted flag is set. The MAC and account getters do the same when a permissionChecker
 * check fails. The advertising ID and limit-ad-tracking flag live in static volatile fields,
 * filled either by a background thread or by fetchAdvertisingId on the caller's thread, and both
 * paths cache them in preferences with a check time.
 */
package pelvarix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo extends BaseNetworkHolder {
    /**
     * Shared across threads: written by adIdThread and fetchAdvertisingId, and read by
     * getAdvertisingId. It is volatile so a value set on the worker thread is visible elsewhere,
     * and it stays empty until a lookup or a cache read succeeds.
     */
    public static volatile String advertisingId = "";
    /**
     * False until a lookup or a preferences read sets it, although the preferences reads default
     * to true when the key is missing.
     */
    public static volatile boolean limitAdTracking = false;
    /**
     * Set lazily by getInstance; the constructor is public, so other instances can still be made
     * directly.
     */
    public static DeviceInfo instance = null;
    public WindowManager windowManager;
    public WifiManager wifiManager;
    public AccountManager accountManager;
    public SharedPreferences preferences;

    // Singleton
    public static DeviceInfo getInstance(final Context context) {
        // Only the first call's context is used; later calls return the same object whatever
        // context they pass.
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    public DeviceInfo(final Context appContext) {
        // Weak, so this object does not keep the context alive; hasCamera and adIdThread check for
        // a cleared reference, while the other methods call get() directly.
        this.contextRef = new WeakReference<>(appContext);
        this.windowManager = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
        this.permissionChecker = new PermissionHelper(contextRef.get());

        this.wifiManager = (WifiManager) contextRef.get().getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        this.accountManager = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);
        // One private file holds the cached advertising ID, the limit-ad-tracking flag and the
        // last check time in milliseconds.
        this.preferences = contextRef.get().getSharedPreferences("_vpon_advertisingId", Context.MODE_PRIVATE);
    }

    /**
     * Writes two lowercase hex digits per byte, in order. %02x prints a negative byte as unsigned,
     * so (byte) -1 gives ff, and a 16-byte MD5 digest gives 32 characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : bytes) {
            buffer.append(String.format("%02x", b));
        }

        return buffer.toString();
    }

    /**
     * True if value starts with any entry, e.g. com.foo.app against [com.foo] gives true. A null
     * list means no match, and an empty-string entry matches everything.
     */
    public final boolean startsWithAny(String value, List<String> prefixList) {
        if (null == prefixList) {
            return false;
        }

        boolean ret = false;

        for (int i = 0; i < prefixList.size(); ++i) {
            if (value.startsWith(prefixList.get(i))) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    // mac address
    public final ArrayList<String> getMacAddresses(InetAddress ipAddress) {
        ArrayList<String> list = new ArrayList<>();

        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(nif.getInetAddresses())) {
                    if (inetAddress.equals(ipAddress)) {
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            // continue only moves on to the interface's next address, so an
                            // interface without a hardware address adds nothing.
                            continue;
                        }

                        StringBuilder macText = new StringBuilder();
                        for (byte b : macBytes) {
                            // Masking to 0-255 keeps a negative byte from becoming a sign-extended
                            // value with eight hex digits.
                            int tmpValue = b & 0xff;
                            // Pads only values 0 to 9; values 10 to 15 still produce one digit (11
                            // gives b), which the length check below catches.
                            if (tmpValue / 10 == 0) {
                                macText.append("0").append(Integer.toHexString(tmpValue)).append(":");
                            } else {
                                macText.append(Integer.toHexString(tmpValue)).append(":");
                            }
                        }

                        // Drops the trailing colon; an empty hardware address leaves an empty
                        // string.
                        if (macText.length() > 0) {
                            macText.deleteCharAt(macText.length() - 1);
                        }

                        list.add(nif.getDisplayName());

                        // Six bytes at two digits each plus five colons give 17 characters; a
                        // shorter result such as 00:b:22:... is repadded by formatMacAddress.
                        if (macText.toString().length() == 17) {
                            list.add(macText.toString());
                        } else {
                            list.add(formatMacAddress(macText.toString()));
                        }
                        break;
                    }
                }

            }
        } catch (Exception e) { /* no-op */ }

        return list;
    }

    /**
     * Left-pads each one-character field with 0, so a:1b:c becomes 0a:1b:0c; longer fields are
     * kept as they are.
     */
    public final String formatMacAddress(String mac) {

        ArrayList<String> macElements = new ArrayList<>();

        if (mac.split(":").length > 0) {
            for (String macElement : mac.split(":")) {
                if (macElement.length() == 1) {
                    macElement = "0" + macElement;
                }
                macElements.add(macElement);
            }
        }
        mac = TextUtils.join(":", macElements);

        return mac;
    }

    /**
     * Without a window manager, the metrics keep their default field values.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        if (null != windowManager) {
            windowManager.getDefaultDisplay().getMetrics(dm);
        }

        return dm;
    }

    @SuppressLint("MissingPermission")
    public String getWifiMacAddress() {

        if (privacyRestricted) {
            return "";
        }

        if (!permissionChecker.hasNetworkStatePermission() ||
                !permissionChecker.hasWifiStatePermission() ||
                null == wifiManager) {
            return "";
        }

        if (NetworkInfoMonitor.getInstance(contextRef.get()).getNetworkType() != NetworkInfoMonitor.wifiNetworkType) {
            return "";
        }

        String connMacAddress = "";
        int ipAddress = 0;
        try {
            ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddress = Integer.reverseBytes(ipAddress);
            }

            // toByteArray gives minimal two's-complement bytes, which are the four octets when the
            // value needs all four; a shorter array makes getByAddress throw, and the result is
            // empty.
            InetAddress thisIp = InetAddress.getByAddress(BigInteger.valueOf(ipAddress).toByteArray());

            ArrayList<String> macs = getMacAddresses(thisIp);
            // Index 1 is the MAC that follows the display name. With no match the list is empty,
            // so get(1) throws and the empty default is returned.
            connMacAddress = macs.get(1);
        } catch (Exception e) { /* no-op */ }

        return connMacAddress;
    }

    // Device ID
    public String getMacAddress() {
        String mac = getWifiMacAddress();
        Logger.debug("SdkDevice", "mac : " + mac);

        if (null != mac) {
            mac = mac.replaceAll(":", "").toUpperCase();
        } else {
            mac = "";
        }

        return mac;
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        String androidId = "";
        if (!privacyRestricted) {
            androidId = Settings.Secure.getString(this.contextRef.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    /**
     * Returns null under privacy restriction or if hashing throws, and returns a null or empty ID
     * unchanged. Otherwise it returns the MD5 of the ID's default-charset bytes as 32 lowercase
     * hex characters.
     */
    public String getAndroidIdMd5() {
        if (privacyRestricted) {
            return null;
        }
        try {
            String androidId = getAndroidId();
            if (androidId != null && !androidId.isEmpty()) {
                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(androidId.getBytes());
                androidId = toHex(messageDigest.digest());
            }
            return androidId;
        } catch (Exception e) {
            Logger.warn("SdkDevice", "getMacMD5 failed");
            return null;
        }
    }

    /**
     * Same flow as getAndroidIdMd5 but with SHA-1, giving 40 hex characters.
     */
    public String getAndroidIdSha1() {
        if (privacyRestricted) {
            return null;
        }
        try {
            String androidId = getAndroidId();
            if (androidId != null && !androidId.isEmpty()) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
                messageDigest.update(androidId.getBytes());
                androidId = toHex(messageDigest.digest());
            }
            return androidId;
        } catch (Exception e) {
            Logger.warn("SdkDevice", "getAndroidIdSha1 failed");
            return null;
        }
    }
    /**
     * Display size in pixels divided by density and rounded, e.g. 1080x1920 at density 3.0 gives
     * 360x640; the result is (0,0) without a window manager.
     */
    public Point getScreenSize() {
        Point point = new Point();
        if (null != windowManager) {
            windowManager.getDefaultDisplay().getSize(point);
            DisplayMetrics dm = getDisplayMetrics();
            point.x = Math.round(point.x / dm.density);
            point.y = Math.round(point.y / dm.density);
        }
        return point;
    }

    /**
     * Installed packages that have a launch intent and whose names start with none of prefixList,
     * in the order the package manager lists them; a null prefixList excludes nothing.
     */
    public List<String> getLaunchablePackages(List<String> prefixList) {
        List<String> pkgList = new ArrayList<>();

        PackageManager packageManager = contextRef.get().getPackageManager();

        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ApplicationInfo packageInfo;
        for (int i = 0, n = packages.size(); i < n; ++i) {
            packageInfo = packages.get(i);

            if (null != packageManager.getLaunchIntentForPackage(packageInfo.packageName) &&
                    !startsWithAny(packageInfo.packageName, prefixList)) {
                pkgList.add(packageInfo.packageName);
            }
        }

        return pkgList;
    }

    /**
     * Locale.toString form, e.g. en_US.
     */
    public String getLocale() {
        Locale def = Locale.getDefault();

        return def.toString();
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Configuration.orientation from the current resources, e.g. ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    public int getOrientation() {
        return contextRef.get().getResources().getConfiguration().orientation;
    }

    /**
     * Uses display rotation rather than configuration: 90 or 270 degrees give h, and any other
     * rotation, or no window manager, gives v.
     */
    public String getOrientationName() {
        String orientationName = "v"; //portrait
        if (null != windowManager) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                orientationName = "h"; //landscape
            }
        }

        return orientationName;
    }

    public String getPackageName() {
        return contextRef.get().getPackageName();
    }

    /**
     * e.g. version code 42 and package com.example.app give 42.android.com.example.app; an
     * unresolved package gives code 0.
     */
    public String getAppId() {
        return getAppVersionCode() + ".android." + getPackageName();
    }

    // Advertising ID
    public boolean refreshLimitAdTracking() {
        if (hasStoredAdvertisingId()) {
            limitAdTracking = this.preferences.getBoolean("_vpon_limit_ad_tracking", true);
            return limitAdTracking;
        } else {
            return true;
        }
    }

    public static String getAdvertisingId() {
        return DeviceInfo.advertisingId;
    }

    public static boolean isLimitAdTracking() {
        return DeviceInfo.limitAdTracking;
    }


    @SuppressLint("MissingPermission")
    public JSONObject getAccountsJson() {
        if (!permissionChecker.hasAccountsPermission() || null == accountManager) {
            return null;
        }

        final JSONObject jObject = new JSONObject();
        if (null != accountManager) {
            for (Account account : accountManager.getAccounts()) {
                try {
                    jObject.putOpt(account.type, account.name);
                } catch (JSONException e) { /* no-op */ }
            }
        }

        return jObject;
    }

    /**
     * A Thread can be started only once, so each updateAdvertisingId call runs this one's work on
     * a new thread.
     */
    public Thread adIdThread = new Thread() {

        // Reuses the cached ID if it is non-empty and its check time is under 24 hours (86,400,000
        // ms) old. Otherwise it queries Play services and stores the new ID, flag and time.
        // Results go only to the static fields.
        @Override
        public void run() {

            Logger.debug("SdkDevice", "getAdidThread invoked!!");
            Logger.debug("SdkDevice", "getAdidThread.sp is null ? " + (null == preferences));

            if (null != preferences) {
                // A missing timestamp reads as 0, which makes the age far more than a day.
                long lastTimeMark = preferences.getLong("_vpon_last_check_time", 0);
                Logger.debug("SdkDevice", "getAdidThread.lastTimeMark : " + lastTimeMark);

                if (System.currentTimeMillis() - lastTimeMark < 24 * 60 * 60 * 1000 && !"".equals(preferences.getString("_vpon_advertisingId", ""))) {
                    advertisingId = preferences.getString("_vpon_advertisingId", "");
                    limitAdTracking = preferences.getBoolean("_vpon_limit_ad_tracking", true);
                    Logger.debug("SdkDevice", "getAdidThread:no needs to update AdInfo(" + getAdvertisingId() + "/" + isLimitAdTracking() + ")");
                    return;
                }
            }

            Logger.debug("SdkDevice", "getAdidThread:enter update AdInfo process...");

            // A cleared weak reference ends the run without a lookup, leaving the static fields as
            // they were.
            if (null == contextRef || null == contextRef.get()) {
                return;
            }

            try {
                // Blocking call to Play services, made here off the caller's thread; an exception
                // other than the three caught below ends this thread.
                final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
                advertisingId = info.getId();
                Logger.debug("SdkDevice", ">>>> getAdidThread.adid : " + getAdvertisingId());

                limitAdTracking = info.isLimitAdTrackingEnabled();
                Logger.debug("SdkDevice", ">>>> getAdidThread.isLimitTracking ? " + isLimitAdTracking());

                // Only a non-empty ID is cached, so an empty result keeps the earlier stored
                // values and time.
                if (null != preferences && null != getAdvertisingId() && !getAdvertisingId().isEmpty()) {
                    preferences.edit().putString("_vpon_advertisingId", getAdvertisingId())
                            .putBoolean("_vpon_limit_ad_tracking", isLimitAdTracking())
                            .putLong("_vpon_last_check_time", System.currentTimeMillis())
                            .apply();
                }

            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns at once, and the result lands later in the static fields, so a read right after may
     * still see the old or empty value. Each call can start a lookup in parallel with others.
     */
    public void updateAdvertisingId() {
        Logger.debug("SdkDevice", "updateGoogleAdid invoked!!");
        new Thread(adIdThread).start();
    }

    /**
     * Synchronous path: a stored ID of any age is returned from preferences without touching the
     * flag; otherwise Play services is queried on the calling thread. It returns empty if the
     * ad-ID client class is absent, and the current static value if the lookup throws one of the
     * caught exceptions.
     */
    public String fetchAdvertisingId() {
        if (hasStoredAdvertisingId()) {
            advertisingId = this.preferences.getString("_vpon_advertisingId", "");
        } else {
            try {
                // Probing by name returns empty instead of failing with NoClassDefFoundError when
                // the client library is not on the classpath.
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            } catch (ClassNotFoundException e) {
                Logger.debugThrowable("SdkDevice", e.getMessage(), e);
                return "";
            }

            try {
                final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
                advertisingId = info.getId();
                Logger.debug("SdkDevice", ">>>> getAdvertisingId.adid : " + advertisingId);

                limitAdTracking = info.isLimitAdTrackingEnabled();
                Logger.debug("SdkDevice", ">>>> getAdvertisingId.isLimitTracking ? " + limitAdTracking);

                if (null != this.preferences && null != advertisingId && !advertisingId.isEmpty()) {
                    this.preferences.edit().putString("_vpon_advertisingId", advertisingId)
                            .putBoolean("_vpon_limit_ad_tracking", limitAdTracking)
                            .putLong("_vpon_last_check_time", System.currentTimeMillis())
                            .apply();
                }
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {

            }

            if (null != this.preferences && null != advertisingId && !advertisingId.isEmpty()) {
                this.preferences.edit().putString("_vpon_advertisingId", advertisingId)
                        .putBoolean("_vpon_limit_ad_tracking", limitAdTracking)
                        .putLong("_vpon_last_check_time", System.currentTimeMillis())
                        .apply();
            }
        }

        return advertisingId;
    }

    /**
     * True only when a preferences object holds a non-empty ID; fetchAdvertisingId and
     * refreshLimitAdTracking branch on it.
     */
    public final boolean hasStoredAdvertisingId() {
        return null != this.preferences && !this.preferences.getString("_vpon_advertisingId", "").isEmpty();
    }
    // Advertising ID End

    public boolean hasCamera() {
        if (null == contextRef || null == contextRef.get()) {
            return false;
        }

        PackageManager pm = contextRef.get().getPackageManager();
        return null != pm && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Below API 28 it reads the int versionCode. From 28 on, getLongVersionCode is cast to int,
     * which drops the versionCodeMajor high 32 bits. An unresolved package gives 0.
     */
    public int getAppVersionCode() {
        int code = 0;
        try {
            PackageInfo pi = contextRef.get().getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                code = pi.versionCode;
            } else {
                code = (int) pi.getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            code = 0;
        }

        return code;
    }
}
