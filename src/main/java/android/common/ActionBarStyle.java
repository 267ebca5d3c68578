package android.common;

/** The colour scheme of a module's title bar. */
public enum ActionBarStyle {
    iSpace, iChat
}
