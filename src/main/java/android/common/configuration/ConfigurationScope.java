package android.common.configuration;

/** Whom a Configuration belongs to: the whole app or one user. */
public enum ConfigurationScope {
    GLOBAL, USER
}
