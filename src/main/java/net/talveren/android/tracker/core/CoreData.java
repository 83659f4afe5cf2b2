package net.talveren.android.tracker.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.android.tracker.utility.Util;

public class CoreData {

    private CoreData() {
    }

    @SuppressWarnings("unused")
    private static final String TAG = CoreData.class.getSimpleName();

    /**
     * This map is shared by the whole process. initialize replaces it with the caller's map rather
     * than copying it.
     */
    private static Map<String, Object> sCoreParams = new ConcurrentHashMap<String, Object>();

    /**
     * Initialize CoreData. Usually this should be done in Core.initialize.
     * 
     * @param context
     *            Application context.
     * @param params
     *            Initializing params.
     */
    public static void initialize(Context context, Map<String, Object> params) {
        if (context == null) {
            throw new IllegalArgumentException("Null context when initialize CoreData");
        } else if (params == null) {
            throw new IllegalArgumentException("Null Params when initialize CoreData");
        }

        sCoreParams = params;
    }

    /**
     * Set core params.
     * 
     * @param key
     *            The key of a data.
     * @param value
     *            The value of a data.
     * @return Core params including put value.
     */
    public static Map<String, Object> put(String key, String value) {
        sCoreParams.put(key, value);
        return sCoreParams;
    }

    /**
     * Get core params.
     * 
     * @return params.
     */
    public static Map<String, Object> getParams() {
        return sCoreParams;
    }

    /**
     * Get an core param.
     * 
     * @param key
     *            the key of an param.
     * @return an param.
     */
    public static String get(String key) {
        // When a key is missing or a lookup throws, the result is whatever Util.nullS returns,
        // with "" as the fallback if it throws.
        String param = "";
        try {
            // 指定したキーの値を取得
            param = Util.nullS(sCoreParams.get(key));
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * Get an core param.
     * 
     * @param key
     *            the key of an param.
     * @param defaultValue
     *            default value if param doesn't exsits
     * @return param or defaultValue.
     */
    public static String get(String key, String defaultValue) {
        // The default is used only when the key is absent. A key that is present but holds null
        // goes through Util.nullS instead.
        String param = defaultValue;
        try {
            if (sCoreParams.containsKey(key)) {
                param = Util.nullS(sCoreParams.get(key));
            }
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * Returns whether the param exists or not.
     * 
     * @param key
     *            Key of the param.
     * @return Boolean value whether the param exists or not.
     */
    public static boolean containsKey(String key) {
        return sCoreParams.containsKey(key);
    }
}
