/*
 * Builds file-system paths for attachments under the current user's internal storage: a flat cache
 * folder keyed by attachment id, a temp folder, and per-talk and per-task folders. The talk and
 * task helpers create their folders on each call before returning a path, while the cache and temp
 * helpers only compose strings. File names come either from a given name, or from an id or name
 * plus an extension derived from the MIME type.
 */
package collaboration.infrastructure.ui.download;

import android.common.Guid;
import android.common.Storage;
import android.common.StorageUtility;

import collaboration.infrastructure.attachment.models.Attachment;

import java.io.File;

public class AttachmentDirectory {
    /**
     * Initialized once when the class loads, so it keeps the storage root of whichever user was
     * current at that moment; getFilePath builds on it.
     */
    public static String cachePath = Storage.getCurrentUserStorage().buildInternalPath(
            "attachments");

    public static String getAttachmentTempDir() {
        return StorageUtility.combinePath(Storage.getCurrentUserStorage().getInteranlTempPath(),
                "Attachments");
    }

    /**
     * Example: an attachment id with a MIME type that maps to extension ext gives
     * <cachePath>/<id>.ext. The cache directory itself is not created here.
     */
    public static String getFilePath(Guid attachmentId, String mimeType) {
        return StorageUtility.combinePath(cachePath, attachmentId.toString() + "."
                + Attachment.getFileExtensionFromMimeType(mimeType));
    }

    /**
     * Creates <internal>/talktime and then its talkId subfolder when they are missing. The mkdirs
     * results are ignored and the folder path is returned either way.
     */
    public static String getTalkTimeAttachmentDir(Guid talkId){
        String dirTalkTime = Storage.getCurrentUserStorage().buildInternalPath("talktime");
        File dirFile = new File(dirTalkTime);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        String dirTalk = dirTalkTime + "/" + talkId.toString();
        File dirFile1 = new File(dirTalk);
        if(!dirFile1.exists()){
            dirFile1.mkdirs();
        }

        return dirTalk;
    }

    /**
     * Uses fileName as given, so the caller supplies any extension.
     */
    public static String getTalkTimeAttachmentPath(Guid talkId, String fileName){
        String dirTalk = getTalkTimeAttachmentDir(talkId);
        String path = StorageUtility.combinePath(dirTalk, fileName);
        return path;
    }

    public static String getTalkTimeAttachmentPath(Guid talkId, Guid attachmentId, String mimeType){
        String dirTalk = getTalkTimeAttachmentDir(talkId);
        String path = StorageUtility.combinePath(dirTalk, attachmentId.toString() + "." + Attachment.getFileExtensionFromMimeType(mimeType));
        return path;
    }

    /**
     * Works like the id overload but with a caller-chosen base name: report with a MIME type that
     * maps to ext gives <talk dir>/report.ext.
     */
    public static String getTalkTimeAttachmentPath(Guid talkId, String attachmentName, String mimeType) {
        String dirTalk = getTalkTimeAttachmentDir(talkId);
        String path = StorageUtility.combinePath(dirTalk, attachmentName + "." + Attachment.getFileExtensionFromMimeType(mimeType));
        return path;
    }

    /**
     * Same layout as the talk folders, rooted at <internal>/taskforce/<taskId>.
     */
    public static String getTaskForceAttachmentDir(Guid taskId){
        String dirTaskForce = Storage.getCurrentUserStorage().buildInternalPath("taskforce");
        File dirFile = new File(dirTaskForce);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        String dirTask = dirTaskForce + "/" + taskId.toString();
        File dirFile1 = new File(dirTask);
        if(!dirFile1.exists()){
            dirFile1.mkdirs();
        }
        return dirTask;
    }

    public static String getTaskForceAttachmentPath(Guid taskId, String fileName){
        String dirTask = getTaskForceAttachmentDir(taskId);
        String path = StorageUtility.combinePath(dirTask, fileName);
        return path;
    }

    public static String getTaskForceAttachmentPath(Guid taskId, Guid attachmentId, String mimeType){
        String dirTask = getTaskForceAttachmentDir(taskId);
        String path = StorageUtility.combinePath(dirTask, attachmentId.toString() + "." + Attachment.getFileExtensionFromMimeType(mimeType));
        return path;
    }

    public static String getTaskForceAttachmentPath(Guid taskId, String attachmentName, String mimeType) {
        String dirTask = getTaskForceAttachmentDir(taskId);
        String path = StorageUtility.combinePath(dirTask, attachmentName + "." + Attachment.getFileExtensionFromMimeType(mimeType));
        return path;
    }

}
