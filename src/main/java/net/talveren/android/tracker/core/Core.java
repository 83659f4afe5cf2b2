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
    private static LocalStorage mLocalStorage;
    private volatile String mUserAgent;
    public static final String APPLICATIONID_MISSING = "ApplicationId parameter missing";
    private Context mContext;

    /**
     * The user agent is read on the UI thread because WebView must be used from there. Until that
     * task runs, getUserAgent returns null.
     */
    private Core(Context context) {
        this.mContext = context;
        sContext = context;
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Core.this.mUserAgent = Core.getDefaultUserAgentString(Core.this.mContext);
            }
        });
    }

    /**
     * The strategy depends on the API level: level 17 and above use the public API, level 16 uses
     * the hidden classic settings class, and earlier levels use the hidden WebSettings
     * constructor. When reflection fails, a throwaway WebView is built instead.
     */
    private static String getDefaultUserAgentString(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return NewApiWrapperForUserAgent.getUserAgentForJellyBeanMR1(context);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            return NewApiWrapperForUserAgent.getUserAgentForJellyBean(context);
        }
        try {
            Constructor declaredConstructor = WebSettings.class.getDeclaredConstructor(new Class[]{Context.class, WebView.class});
            declaredConstructor.setAccessible(true);
            try {
                String userAgentString = ((WebSettings) declaredConstructor.newInstance(new Object[]{context, null})).getUserAgentString();
                return userAgentString;
            } finally {
                declaredConstructor.setAccessible(false);
            }
        } catch (Exception e) {
            return new WebView(context).getSettings().getUserAgentString();
        }
    }

    public static Core getInstance() {
        if (instance == null) {
            throw new RuntimeException("Not initialized GREE!");
        }
        return instance;
    }

    private static LocalStorage getLocalStorage() {
        if (mLocalStorage == null) {
            mLocalStorage = (LocalStorage) Injector.getInstance(LocalStorage.class);
        }
        return mLocalStorage;
    }

    public static String getSdkVersion() {
        return TrackerConstants.SDK_VERSION;
    }

    /**
     * This reads SharedPreferences directly and returns an empty string when no id is stored.
     * sContext must already be set by initialize, or the call fails.
     */
    public static String getUserId() {
        return sContext.getSharedPreferences("Gree", 0).getString("userid", "");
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
        // The order matters here. CoreData must exist before Url reads its settings, and Injector
        // must be set up before local storage is used. Values passed in are stored first, and the
        // stored values are then loaded back over them.
        Preconditions.checkArgument(context, "Null context when initialize GreeCore");
        Preconditions.checkArgument(params, "Null params when initialize GreeCore");
        instance = new Core(context);
        // params is copied so that later changes to the caller's map do not reach CoreData, into a
        // concurrent map because an app's thread may put its profile there while the tracker's
        // thread stores these settings.
        CoreData.initialize(context, new ConcurrentHashMap<String, Object>(params));
        Url.initialize((String) CoreData.get(InternalSettings.DevelopmentMode), (String) CoreData.get(InternalSettings.ServerUrlSuffix));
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

    public boolean isInBackground() {
        boolean z = false;
        Context context = getInstance().getContext();
        boolean inKeyguardRestrictedInputMode = ((KeyguardManager) context.getSystemService("keyguard")).inKeyguardRestrictedInputMode();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) context.getSystemService("activity")).getRunningAppProcesses()) {
            // In ActivityManager, an importance above 100 (IMPORTANCE_FOREGROUND) means the
            // process is not in the foreground.
            if (runningAppProcessInfo.processName.equals(context.getPackageName()) && runningAppProcessInfo.importance > 100) {
                z = true;
                break;
            }
        }
        if (z || inKeyguardRestrictedInputMode) {
            return true;
        }
        return false;
    }

    /**
     * Every value in local storage is copied into CoreData as a string, overwriting any value
     * already there under the same key.
     */
    public void loadLocalSettings() {
        Map params = getLocalStorage().getParams();
        if (params != null) {
            Set keySet = params.keySet();
            if (keySet != null) {
                Iterator it = keySet.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    String obj2 = params.get(str).toString();
                    if (obj2 != null) {
                        CoreData.put(str, obj2);
                    }
                }
            }
        }
    }

    public void storeLocalSetting(String str, String str2) {
        // Empty keys, empty values and keys on the never-store list are ignored without any error.
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2) && InternalSettings.canStoreLocalStorage(str)) {
            CoreData.put(str, str2);
            getLocalStorage().putString(str, str2);
        }
    }

    public void storeLocalSettings(Map<String, Object> map) {
        if (map != null) {
            Map treeMap = new TreeMap();
            for (Map.Entry entry : map.entrySet()) {
                String str = (String) entry.getKey();
                if (InternalSettings.canStoreLocalStorage(str)) {
                    // Each value is stored as its toString() form, so a null value throws here.
                    String value = entry.getValue().toString();
                    CoreData.put(str, value);
                    treeMap.put(str, value);
                }
            }
            getLocalStorage().putAll(treeMap);
        }
    }

    @SuppressLint("NewApi")
    private static class NewApiWrapperForUserAgent {
        static String getUserAgentForJellyBean(Context context) {
            try {
                // Reads the user agent through the hidden classic WebView settings class
                Class<?> settingsClass = Class.forName("android.webkit.WebSettingsClassic");
                Class webViewClass = Class.forName("android.webkit.WebViewClassic");
                Constructor<?> declaredConstructor = settingsClass.getDeclaredConstructor(Context.class, webViewClass);
                declaredConstructor.setAccessible(true);
                try {
                    String userAgentString = ((WebSettings) declaredConstructor.newInstance(context, null)).getUserAgentString();
                    return userAgentString;
                } finally {
                    declaredConstructor.setAccessible(false);
                }
            } catch (Exception e) {
                return new WebView(context).getSettings().getUserAgentString();
            }
        }

        static String getUserAgentForJellyBeanMR1(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }
}
