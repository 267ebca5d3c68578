package android.common;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/** MIME type and file extension of each other; null when unknown. */
public class MimeUtils {
    public static String guessExtensionFromMimeType(String mimeType) {
        return mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.US));
    }

    public static String guessMimeTypeFromExtension(String ext) {
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }
}
