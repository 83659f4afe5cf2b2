/*
 * Static helpers for the tracker: permission and connectivity checks, text normalization, device
 * and display queries, and building the JSON "meta" block and body hash sent with requests.
 * generateMetaPart gathers device, account, consumer and environment data, passes the identifier
 * object through encodeIdentifier (Base64, reversal, then rot13), and uses getOrientation and
 * getCurrentUnixtime. Shared state is the LocalStorage obtained through Injector, read for
 * "consumer_key" and "app_version" and used for "button_url" and "frame_url". Many methods depend
 * on the Core and GreeServiceTracker singletons for a context or activity, so those must be set up
 * before the methods are called.
 */
package net.talveren.android.tracker.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.core.Core;
import net.talveren.android.tracker.core.DeviceInfo;
import net.talveren.android.tracker.core.Injector;
import net.talveren.android.tracker.storage.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Put first in the string hashed by generateBodyHash, ahead of the consumer key and the body.
     */
    private static final String BODYHASH_PREFIX = "tracker";

    /**
     * A Context that is not an Activity is never treated as closing, so the result is false.
     */
    public static boolean activityIsClosing(Context context) {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    /**
     * Throws with the given message when the string is null, empty or whitespace only; otherwise
     * it returns the argument as passed, not trimmed.
     */
    public static String check(final String str, final String errm) {
        if (str == null || str.trim().length() == 0) {
            throw new IllegalArgumentException(errm);
        }
        return str;
    }

    /**
     * The permission checks use the Core context, but the connectivity query uses the argument.
     * Having an active network is enough; unlike isNetworkConnected, the connected state is not
     * checked.
     */
    public static boolean checkNetworkStatus(Context context) {
        boolean available = false;

        if (PackageManager.PERMISSION_GRANTED == Core.getInstance().getContext()
                .checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                && PackageManager.PERMISSION_GRANTED == Core.getInstance().getContext()
                .checkCallingOrSelfPermission(Manifest.permission.INTERNET)) {
            NetworkInfo network = ((ConnectivityManager)context.
                    getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network != null) {
                available = true;
            }
        }

        return available;
    }

    /**
     * Checks are made against the Core context, so Core must already hold one.
     */
    public static boolean checkTelephonyPermission() {
        boolean available = false;
        if (PackageManager.PERMISSION_GRANTED == Core.getInstance().getContext()
                .checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
            available = true;
        }
        return available;
    }

    public static boolean checkWifiPermission() {
        boolean available = false;
        if (PackageManager.PERMISSION_GRANTED == Core.getInstance().getContext()
                .checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            available = true;
        }
        return available;
    }

    public static boolean checkWriteExternalPermission() {
        boolean available = false;
        if (PackageManager.PERMISSION_GRANTED == Core.getInstance().getContext()
                .checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            available = true;
        }
        return available;
    }

    /**
     * Linear scan over a fixed set of fullwidth punctuation marks; only these signs are shifted by
     * convertTwoBytesToSingleByte.
     */
    private static boolean isFullwidthSign(char c) {

        final String signs =
            "！＃＄％＆（）＊＋，－．／："
            + "；＜＝＞？＠［］＾＿｛｜｝";

        boolean ret = false;
        for (char tmp : signs.toCharArray()) {
            if (tmp == c) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Fullwidth letters, digits and the listed signs sit exactly 0xFEE0 above their ASCII forms,
     * so one subtraction maps them: 'Ａ' (U+FF21) minus 0xFEE0 gives U+0041, 'A'. Any other
     * character is kept unchanged. A null value throws.
     */
    public static String convertTwoBytesToSingleByte(String value) {
        char[] chars = value.toCharArray();

        StringBuilder buf = new StringBuilder();

        int offset = 0xfee0;

        for (char tmp : chars) {
            if (('Ａ' <= tmp && tmp <= 'Ｚ')
                || ('ａ' <= tmp && tmp <= 'ｚ')
                || ('０' <= tmp && tmp <= '９')
                || isFullwidthSign(tmp)) {
                tmp -= offset;
            } else if ('￥' == tmp) {
                tmp = '\u00a5'; // 直接'\'は書けない
            }
            buf.append(tmp);
        }

        return buf.toString();
    }

    /**
     * Only null or "" is replaced; a whitespace-only string is returned as is.
     */
    public static String defaultString(final String str, final String defaultStr) {
        if (str == null || str.length() == 0) {
            return defaultStr;
        }
        return str;
    }

    /**
     * Encodes the JSON text as Base64 without line breaks, reverses it, then applies rot13. A
     * Base64 string ending "ab==" becomes "==ab" and then "==no".
     */
    private static String encodeIdentifier(JSONObject identifier) {
        TrackerLog.enter();

        String identifierStr = identifier.toString();
        identifierStr = Base64.encodeToString(identifierStr.getBytes(), Base64.NO_WRAP);
        String middleStr = new StringBuffer(identifierStr).reverse().toString();
        middleStr = rot13(middleStr);

        TrackerLog.exit(middleStr);
        return middleStr;
    }

    /**
     * Hashes the prefix, the stored consumer key and the body, joined with no separator, using
     * SHA-256 and returns the Base64 digest. Returns null when the platform has no SHA-256
     * provider.
     */
    public static String generateBodyHash(String body) {
        TrackerLog.enter();

        String bodyHash = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Object[] parts = {BODYHASH_PREFIX, getLocalStorage().getString("consumer_key"), body};
            StringBuilder buf = new StringBuilder();
            for (Object part : parts) {
                buf.append(part);
            }
            byte[] result = digest.digest(buf.toString().getBytes());
            bodyHash = Base64.encodeToString(result, Base64.NO_WRAP);
            TrackerLog.exit(bodyHash);
        } catch (NoSuchAlgorithmException e) {
            TrackerLog.exit();
        }

        return bodyHash;
    }

    /**
     * Returns null if any JSON put fails, and callers must handle that case. The device object is
     * always included, even when no advertising id exists. The account object is added only for a
     * non-empty user id.
     */
    public static JSONObject generateMetaPart() {

        TrackerLog.enter();

        JSONObject metaParent = new JSONObject();
        JSONObject meta = new JSONObject();
        JSONObject identifierParent = new JSONObject();
        JSONObject device = new JSONObject();
        JSONObject account = new JSONObject();
        JSONObject consumer = new JSONObject();
        JSONObject environment = new JSONObject();

        LocalStorage storage = getLocalStorage();

        try {
            String adid = DeviceInfo.getAdvertisingId();
            if (adid != null) {
                device.put("adid", adid);
            }
            identifierParent.put("device", device);

            String userId = Core.getUserId();
            if (userId != null && !userId.equals("")) {
                account.put("gree_sns_id", userId);
                identifierParent.put("account", account);
            }

            consumer.put("consumer_key", storage.getString("consumer_key"));
            meta.put("identifier", encodeIdentifier(identifierParent));
            meta.put("consumer", consumer);

            environment.put("platform", "android");
            environment.put("os_version", Build.VERSION.RELEASE);
            environment.put("app_version", storage.getString("app_version"));
            environment.put("sdk_version", Core.getSdkVersion());
            environment.put("model_name", Build.MODEL);

            DisplayMetrics displayMetrics =
                GreeServiceTracker.getInstance().getContext().getResources().getDisplayMetrics();

            // In landscape the display metrics report the long side as width, so the values are
            // swapped to keep resolution_x and resolution_y in portrait terms. For a 1920x1080
            // landscape reading, x is 1080 and y is 1920.
            if (Configuration.ORIENTATION_LANDSCAPE == getOrientation()) {
                environment.put("resolution_x", displayMetrics.heightPixels);
                environment.put("resolution_y", displayMetrics.widthPixels);
            } else {
                environment.put("resolution_x", displayMetrics.widthPixels);
                environment.put("resolution_y", displayMetrics.heightPixels);
            }

            environment.put("density", displayMetrics.density);
            environment.put("density_dpi", displayMetrics.densityDpi);
            environment.put("xdpi", displayMetrics.xdpi);
            environment.put("ydpi", displayMetrics.ydpi);
            environment.put("compromised", DeviceInfo.isRooted());
            environment.put("locale_display_name", Locale.getDefault().getDisplayName());

            // Operator fields are left out when DeviceInfo returns null; the keys are spelled as
            // shown, and receivers match them exactly.
            String simOperator = DeviceInfo.getSimOperator();
            if (simOperator != null) {
                environment.put("sim_opertor", simOperator);
            }

            String networkOperator = DeviceInfo.getNetworkOperator();
            if (networkOperator != null) {
                environment.put("network_opertor", networkOperator);
            }

            meta.put("environment", environment);

            // Seconds since the epoch, not milliseconds.
            meta.put("timestamp", getCurrentUnixtime());

            metaParent.put("meta", meta);

        } catch (JSONException e) {
            return null;
        }

        TrackerLog.exit(metaParent.toString());

        return metaParent;
    }

    /**
     * Integer division truncates, so 1,699,999 ms becomes 1699 seconds.
     */
    public static long getCurrentUnixtime() {
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        time /= 1000;
        return time;
    }

    /**
     * Buckets by the DisplayMetrics thresholds (160, 240, 320, 480 dpi). A value of 200 falls to
     * "medium", and anything under 160 is "low".
     */
    public static String getDensityType(int density) {
        if (density >= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhigh";
        } else if (density >= DisplayMetrics.DENSITY_XHIGH) {
            return "xhigh";
        } else if (density >= DisplayMetrics.DENSITY_HIGH) {
            return "high";
        } else if (density >= DisplayMetrics.DENSITY_MEDIUM) {
            return "medium";
        } else {
            return "low";
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int[] getDisplaySize() {
        TrackerLog.enter();
        int[] displaySize = {-1, -1};

        Activity activity = GreeServiceTracker.getInstance().getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point screen = new Point();
            display.getSize(screen);
            displaySize[0] = screen.x;
            displaySize[1] = screen.y;

        } else {
            @SuppressWarnings("deprecation")
            Display display = ((WindowManager)activity.
                    getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            displaySize[0] = display.getWidth();
            displaySize[1] = display.getHeight();
        }
        TrackerLog.exit();
        return displaySize;
    }

    /**
     * Looked up through Injector on every call rather than cached.
     */
    private static LocalStorage getLocalStorage() {
        return Injector.getInstance(LocalStorage.class);
    }

    /**
     * Any non-null user id, including an empty one, counts as logged in.
     */
    public static boolean getLoginStatus() {
        if (Core.getUserId() != null) {
            return true;
        }
        return false;
    }

    /**
     * Only portrait yields portrait. Undefined, square or any other orientation value is reported
     * as landscape.
     */
    public static int getOrientation() {

        TrackerLog.enter();

        Configuration config = Core.getInstance().getContext().getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_LANDSCAPE;

        }
    }

    /**
     * Maps the running API level to a release name, checking from the highest level down so the
     * first match wins.
     */
    public static String getOsName() {
        String osCodeName = "Jelly bean";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            osCodeName = "Jelly bean";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            osCodeName = "Ice cream sandwich";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            osCodeName = "Honeycomb";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            osCodeName = "Gingerbread";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            osCodeName = "Froyo";
        } else {
            osCodeName = "Eclair";
        }
        return osCodeName;
    }

    /**
     * Returns null when the package is not installed. GET_SIGNATURES makes the signing
     * certificates available on the result.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    /**
     * Uses 0 when the package cannot be found.
     */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        return 0;
    }

    /**
     * Uses "0.0.0" only when the package is missing. If it is found, its versionName is returned
     * as stored.
     */
    public static String getVersionName(Context context, String packageName) {
        String version = "0.0.0";
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return version;
    }

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * The database lives in the app's data directory beside files, so the path climbs one level
     * from getFilesDir. No analytics.db there means the app is treated as launched for the first
     * time.
     */
    public static boolean isFirstLaunch(Context context) {
        TrackerLog.enter();
        boolean result = false;
        File dbFile = new File(context.getFilesDir() + "/../databases/analytics.db");
        if (dbFile.exists()) {
            TrackerLog.exit();
            result = false;
        } else {
            TrackerLog.exit();
            result = true;
        }
        return result;
    }

    /**
     * Unlike checkNetworkStatus, this checks no permissions and requires the active network to be
     * connected, not just present.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean status = false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        status = cm.getActiveNetworkInfo() != null
            ? cm.getActiveNetworkInfo().isConnected()
            : false;

        return status;
    }

    /**
     * Returns null for a null argument, because the NullPointerException is caught, and also when
     * toString throws.
     */
    public static String nullS(final Object obj) {
        try {
            return obj.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the tracker's current activity, which must be non-null.
     */
    public static void requestRotationEnabled(boolean enable) {
        requestRotationEnabled(enable, GreeServiceTracker.getInstance().getActivity());
    }

    public static void requestRotationEnabled(boolean enable, Activity activity) {
        // Locking requests the orientation of the current configuration; enabling clears any
        // request.
        if (!enable) {
            boolean landscape = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            activity.setRequestedOrientation(landscape
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Only ASCII letters are rotated, so Base64 digits, '+', '/' and '=' pass through. For example
     * 'a' becomes 'n' and 'N' becomes 'A'. Applying it twice gives back the input.
     */
    private static String rot13(String str) {

        TrackerLog.enter();

        String result = "";
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (ch >= 'a' && ch <= 'm') {
                ch += 13;
            } else if (ch >= 'A' && ch <= 'M') {
                ch += 13;
            } else if (ch >= 'n' && ch <= 'z') {
                ch -= 13;
            } else if (ch >= 'N' && ch <= 'Z') {
                ch -= 13;
            }
            result += String.valueOf(ch);
        }

        TrackerLog.exit(result);

        return result;
    }

    /**
     * On the main thread the runnable runs at once, before this returns. From any other thread it
     * is only queued, so the caller cannot assume it has finished.
     */
    public static void runOnUiThread(Runnable runnable) {
        Looper looper = Looper.getMainLooper();
        if (looper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(looper).post(runnable);
        }
    }

    /**
     * Returns true when no URL has been recorded. Returns false only when the recorded URL matches
     * and the cached image exists. On a mismatch or a missing file, the record and cache are
     * cleared first. After a successful download, updateButtonDownload records the URL so later
     * calls can skip it.
     */
    public static boolean shouldButtonDownload(String buttonUrl, Context context) {
        boolean result = true;
        String currentButtonUrl = getLocalStorage().getString("button_url", null);
        if (currentButtonUrl != null) {
            File cacheFile = new File(context.getFilesDir() + "/btn_cache.png");
            if (currentButtonUrl.equals(buttonUrl) && cacheFile.exists()) {
                result = false;
            } else {
                getLocalStorage().remove("button_url");
                cacheFile.delete();
            }
        }
        return result;
    }

    /**
     * Same rules as shouldButtonDownload, applied to the frame image and the "frame_url" key,
     * which updateFrameDownload sets.
     */
    public static boolean shouldFrameDownload(String frameUrl, Context context) {
        boolean result = true;
        String currentFrameUrl = getLocalStorage().getString("frame_url", null);
        if (currentFrameUrl != null) {
            File cacheFile = new File(context.getFilesDir() + "/frame_cache.9.png");
            if (currentFrameUrl.equals(frameUrl) && cacheFile.exists()) {
                result = false;
            } else {
                getLocalStorage().remove("frame_url");
                cacheFile.delete();
            }
        }
        return result;
    }

    /**
     * Decodes the stream as UTF-8 one character at a time until end of stream. Any exception,
     * including a read failure, yields null. The stream is not closed here, so closing it stays
     * with the caller.
     */
    public static String slurpString(final InputStream input) {
        try {
            final InputStreamReader reader = new InputStreamReader(input, "UTF-8");
            int temp;
            final StringBuffer content = new StringBuffer();
            do {
                temp = reader.read();
                if (temp != -1) {
                    content.append((char)temp);
                }
            } while (temp != -1);
            return content.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean startBrowser(Context context, String url) {
        boolean isSent = false;

        // The scheme check is case-sensitive and accepts only "http:" and "https:" prefixes. Other
        // schemes are refused and return false.
        if (!TextUtils.isEmpty(url) && (url.startsWith("http:") || url.startsWith("https:"))) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                TrackerLog.e("url : " + url + " is invalid.");
            }
            // True means an intent was attempted. It is also returned when no activity could
            // handle it, a case that is only logged.
            isSent = true;
        }
        return isSent;
    }

    /**
     * The offset includes daylight saving in effect now and is negative west of UTC. For UTC+9,
     * 32,400,000 ms gives 540 minutes.
     */
    public static int timezoneOffsetMinutes() {
        TimeZone timezone = TimeZone.getDefault();
        Date date = new Date();
        long offsetMinutes = timezone.getOffset(date.getTime()) / 1000 / 60;
        return (int)offsetMinutes;
    }

    /**
     * Records the URL that shouldButtonDownload compares against on its next call.
     */
    public static void updateButtonDownload(String url) {
        getLocalStorage().putString("button_url", url);
    }

    /**
     * Records the URL that shouldFrameDownload compares against on its next call.
     */
    public static void updateFrameDownload(String url) {
        getLocalStorage().putString("frame_url", url);
    }
}
