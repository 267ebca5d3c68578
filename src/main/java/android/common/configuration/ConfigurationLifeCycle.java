package android.common.configuration;

/** How long a Configuration lives. */
public enum ConfigurationLifeCycle {
    APP
}
