package collaboration.infrastructure.attachment.download;

/**
 * Where an attachment's download stands.
 */
public enum DownloadStatus {
    NOTDOWNLOAD,
    DOWNLOADING,
    DOWNLOADED
}
