package android.common.configuration;

import android.common.Guid;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of one app for one scope (and user), kept in SharedPreferences named from those parts.
 */
public class Configuration {
    private final SharedPreferences _preferences;

    private Configuration(SharedPreferences preferences) {
        _preferences = preferences;
    }

    public static Configuration createConfiguration(Context context, ConfigurationLifeCycle lifeCycle, Guid appId,
            ConfigurationScope scope, Guid userId) {
        String name = "Configuration_" + lifeCycle + "_" + appId + "_" + scope + "_" + userId;
        return new Configuration(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return _preferences.getBoolean(key, defaultValue);
    }

    /** Empty when the key is not set. */
    public String getString(String key) {
        return _preferences.getString(key, "");
    }
}
