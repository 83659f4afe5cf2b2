/*
 * Central entry point, held as a static singleton. initialize creates the instance and copies the
 * caller's params into CoreData. It then sets up Url from two of those params and builds the
 * Injector. Last, it saves the params that may be stored into LocalStorage and copies every stored
 * setting back into CoreData. getInstance throws until initialize has run. The constructor posts
 * the user-agent lookup to the UI thread, so getUserAgent returns null until that runnable has
 * executed. Other calls use the instance for its context, the background check and reading or
 * writing stored settings.
 */
package net.talveren.android.tracker.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.android.tracker.common.TrackerConstants;
import net.talveren.android.tracker.storage.LocalStorage;
import net.talveren.android.tracker.utility.Preconditions;
import net.talveren.android.tracker.utility.Url;
import net.talveren.android.tracker.utility.Util;

public class Core {

    private static boolean isDebug = false;
    private static Core instance = null;
    private static Context sContext = null;
    /**
     * Fetched lazily from the Injector on first use by getLocalStorage; it is static, so it is
     * shared by every Core.
     */
    private static LocalStorage mLocalStorage;
    /**
     * Written on the UI thread by the constructor's runnable and read from any thread, so it is
     * volatile.
     */
    private volatile String mUserAgent;
    public static final String APPLICATIONID_MISSING = "ApplicationId parameter missing";
    private Context mContext;

    private Core(Context context) {
        this.mContext = context;
        sContext = context;
        // WebView objects must be created on the UI thread, and the fallback paths of the lookup
        // create one.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Core.this.mUserAgent = Core.getDefaultUserAgentString(Core.this.mContext);
            }
        });
    }

    /**
     * Chooses by API level: 17 and above use the public static getDefaultUserAgent, 16 uses the
     * hidden classic settings classes, and older levels call WebSettings' non-public constructor
     * with a null WebView. Any reflection failure falls back to building a real WebView.
     */
    private static String getDefaultUserAgentString(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return NewApiWrapperForUserAgent.getUserAgentForJellyBeanMR1(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return NewApiWrapperForUserAgent.getUserAgentForJellyBean(context);
        }
        try {
            Constructor<WebSettings> declaredConstructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            declaredConstructor.setAccessible(true);
            try {
                return declaredConstructor.newInstance(context, null).getUserAgentString();
            } finally {
                declaredConstructor.setAccessible(false);
            }
        } catch (Exception e) {
            return new WebView(context).getSettings().getUserAgentString();
        }
    }

    /**
     * Throws a RuntimeException until initialize has run.
     */
    public static Core getInstance() {
        if (instance == null) {
            throw new RuntimeException("Not initialized GREE!");
        }
        return instance;
    }

    private static LocalStorage getLocalStorage() {
        if (mLocalStorage == null) {
            mLocalStorage = Injector.getInstance(LocalStorage.class);
        }
        return mLocalStorage;
    }

    public static String getSdkVersion() {
        return TrackerConstants.SDK_VERSION;
    }

    /**
     * Reads "userid" from a private shared-preferences file and returns an empty string when it is
     * absent; it needs initialize to have run, since only the constructor sets sContext.
     */
    public static String getUserId() {
        return sContext.getSharedPreferences("Gree", Context.MODE_PRIVATE).getString("userid", "");
    }

    /**
     * Initialize GREE core. This method must be called once before the other
     * APIs are usable.
     * 
     * @param context
     *            application context
     * @param params
     *            map of core params
     */
    public static void initialize(Context context, TreeMap<String, Object> params) {
        Preconditions.checkArgument(context, "Null context when initialize GreeCore");
        Preconditions.checkArgument(params, "Null params when initialize GreeCore");
        // The order matters: Url.initialize reads values that CoreData only has after its
        // initialize, and storeLocalSettings and loadLocalSettings reach LocalStorage through the
        // Injector, so Injector.init must come before them.
        instance = new Core(context);
        // params is copied so that later changes to the caller's map do not reach CoreData, into a
        // concurrent map because an app's thread may put its profile there while the tracker's
        // thread stores these settings.
        CoreData.initialize(context, new ConcurrentHashMap<String, Object>(params));
        Url.initialize(CoreData.get(InternalSettings.DevelopmentMode), CoreData.get(InternalSettings.ServerUrlSuffix));
        Injector.init(context);
        instance.storeLocalSettings(CoreData.getParams());
        instance.loadLocalSettings();
    }

    public boolean debugging() {
        return isDebug;
    }

    public Context getContext() {
        return this.mContext;
    }

    public String getUserAgent() {
        return this.mUserAgent;
    }

    /**
     * True when input is restricted by the keyguard or when this app's process has a lower than
     * foreground importance; if no running process has the package name, only the keyguard state
     * decides.
     */
    public boolean isInBackground() {
        boolean processInBackground = false;
        Context context = getInstance().getContext();
        boolean inKeyguardRestrictedInputMode = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            // An importance above IMPORTANCE_FOREGROUND means the process is not in the foreground.
            if (runningAppProcessInfo.processName.equals(context.getPackageName())
                    && runningAppProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                processInBackground = true;
                break;
            }
        }
        return processInBackground || inKeyguardRestrictedInputMode;
    }

    /**
     * Every stored value is turned into a String with toString before it goes into CoreData, so
     * settings read back from storage are always strings.
     */
    public void loadLocalSettings() {
        Map<String, ?> params = getLocalStorage().getParams();
        if (params != null) {
            Set<String> keySet = params.keySet();
            if (keySet != null) {
                Iterator<String> it = keySet.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = params.get(key).toString();
                    if (value != null) {
                        CoreData.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Writes only when key and value are both non-empty and the key is not on InternalSettings'
     * must-not-store list; for example, a value under "token" is ignored.
     */
    public void storeLocalSetting(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && InternalSettings.canStoreLocalStorage(key)) {
            CoreData.put(key, value);
            getLocalStorage().putString(key, value);
        }
    }

    /**
     * Storable entries are gathered into a TreeMap and written with a single putAll call.
     * Disallowed keys are left out of both CoreData and storage here, but the copy made in
     * initialize already holds them in CoreData.
     */
    public void storeLocalSettings(Map<String, Object> map) {
        if (map != null) {
            Map<String, String> treeMap = new TreeMap<String, String>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                if (InternalSettings.canStoreLocalStorage(key)) {
                    String value = entry.getValue().toString();
                    CoreData.put(key, value);
                    treeMap.put(key, value);
                }
            }
            getLocalStorage().putAll(treeMap);
        }
    }

    /**
     * Keeps the calls that lint marks as too new in their own class, reached only after the
     * SDK_INT checks in getDefaultUserAgentString.
     */
    @SuppressLint("NewApi")
    private static class NewApiWrapperForUserAgent {
        static String getUserAgentForJellyBean(Context context) {
            try {
                // Reads the user agent through the hidden classic WebView settings class
                Class<?> settingsClass = Class.forName("android.webkit.WebSettingsClassic");
                Class webViewClass = Class.forName("android.webkit.WebViewClassic");
                // The classic settings constructor takes a Context and a WebViewClassic; null is
                // passed for the view.
                Constructor<?> declaredConstructor = settingsClass.getDeclaredConstructor(Context.class, webViewClass);
                declaredConstructor.setAccessible(true);
                try {
                    return ((WebSettings) declaredConstructor.newInstance(context, null)).getUserAgentString();
                } finally {
                    declaredConstructor.setAccessible(false);
                }
            } catch (Exception e) {
                return new WebView(context).getSettings().getUserAgentString();
            }
        }

        /**
         * Uses the public static method available from API level 17, which needs no WebView.
         */
        static String getUserAgentForJellyBeanMR1(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }
}
