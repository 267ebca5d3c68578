package android.common;

public class AppConstants {
    /** This app's id, under which its settings are kept and it asks the server for its settings. */
    public static final Guid APP_ID = Guid.parse("7d2f4c1a-9b3e-4f60-8a15-3c6e2b9d0f47");

    /** The contacts list offers "add a colleague" while it holds fewer users than this. */
    public static final int maxAllowUserSize = 500;
}
