package collaboration.infrastructure.attachment.models;

/**
 * How an attachment's last HTTP download ended.
 */
public enum AttachmentStatus {
    HTTPSUCCESS,
    HTTPERROR,
    EXCEPTION
}
