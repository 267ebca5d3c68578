package collaboration.infrastructure.attachment.callback;

import collaboration.infrastructure.attachment.models.Attachment;

/**
 * Listener of the Attachment's uploading or downloading status
 */
public interface AttachmentStatusListener {
    /**
     * Called when the attachment's progress changes
     *
     * @param progress The attachment uploading or downloading progress
     * @param attachment The uploading or downloading attachment object
     */
    void onPublishProgress(int progress, Attachment attachment);

    /**
     * Called when the attachment uploading or downloading completed
     *
     * @param attachment The uploading or downloading attachment object
     * @param isSucceeded Whether the transfer succeeded
     */
    void completed(Attachment attachment, boolean isSucceeded);
}
