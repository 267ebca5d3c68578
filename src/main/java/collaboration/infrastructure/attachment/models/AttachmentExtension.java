/*
 * Maps MIME types to file-type icons and converts between file names, extensions and MIME types.
 * getTypeIconResourceId picks a drawable pair for each document family and returns the enabled or
 * disabled icon by download state. getMimeType and getFileExtensionFromMimeType each fall back to
 * a fixed value when the lookup finds nothing. The enum constants are not used by these methods.
 */
package collaboration.infrastructure.attachment.models;

import android.common.MimeUtils;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import collaboration.infrastructure.R;

public enum AttachmentExtension {
    JPG, PNG, GIF, DOC, XLS, PPT, TXT, PDF;

    public static int getTypeIconResourceId(final String mimeType, boolean isDownloaded) {
        // Matching ignores case through lowercasing, so mimeType must be non-null. Exact types are
        // tested before the audio/ and video/ prefixes, and application/ogg is grouped with video.
        String mimeType_lower = mimeType.toLowerCase();
        if ("application/zip".equals(mimeType_lower)) {
            return isDownloaded ? R.drawable.icon_file_zip : R.drawable.icon_file_zip_disable;
        } else if ("application/msword".equals(mimeType_lower)
                || ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType_lower))
                || ("application/vnd.openxmlformats-officedocument.wordprocessingml.template".equals(mimeType_lower))) {
            return isDownloaded ? R.drawable.icon_file_doc : R.drawable.icon_file_doc_disable;
        } else if ("application/vnd.ms-excel".equals(mimeType_lower)
                || ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType_lower))) {
            return isDownloaded ? R.drawable.icon_file_excel : R.drawable.icon_file_excel_disable;
        } else if ("application/vnd.ms-powerpoint".equals(mimeType_lower)
                || ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType_lower))
                || ("application/vnd.openxmlformats-officedocument.presentationml.slideshow".equals(mimeType_lower))) {
            return isDownloaded ? R.drawable.icon_file_ppt : R.drawable.icon_file_ppt_disable;
        } else if ("text/plain".equals(mimeType_lower)) {
            return isDownloaded ? R.drawable.icon_file_text : R.drawable.icon_file_text_disable;
        } else if ("application/pdf".equals(mimeType_lower)) {
            return isDownloaded ? R.drawable.icon_file_pdf : R.drawable.icon_file_pdf_disable;
        } else if (mimeType_lower.startsWith("audio/")) {
            return isDownloaded ? R.drawable.icon_file_audio : R.drawable.icon_file_audio_disable;
        } else if (mimeType_lower.startsWith("video/") || "application/ogg".equals(mimeType_lower)) {
            return isDownloaded ? R.drawable.icon_file_video : R.drawable.icon_file_video_disable;
        }
        // Unmatched types such as image/png get this one icon whatever isDownloaded is.
        return R.drawable.icon_file_unknow;
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = "";
        // The extension is everything after the last dot. Because i > 0 excludes a dot at index 0,
        // both ".txt" and a name with no dot look up an empty extension.
        int i = url.lastIndexOf('.');

        if (i > 0) {
            extension = url.substring(i + 1);
        }
        type = MimeUtils.guessMimeTypeFromExtension(extension);
        // Falls back to "application/octet-stream" when no mime type is guessed.
        if (TextUtils.isEmpty(type)) {
            type = "application/octet-stream";
        }
        return type;
    }

    public static String getFileExtensionFromMimeType(String mimeType) {
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // Uses the platform MimeTypeMap, whereas Attachment.getFileExtensionFromMimeType uses
        // MimeUtils, so the two methods can disagree for the same type.
        String fileExtension = mtm.getExtensionFromMimeType(mimeType);

        if (TextUtils.isEmpty(fileExtension)) {
            // Empty or null lookup results become the literal "unknow", so callers always receive
            // a non-empty extension.
            fileExtension = "unknow";
        }
        return fileExtension;
    }
}
