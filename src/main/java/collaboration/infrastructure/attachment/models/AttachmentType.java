/*
 * Lists the attachment kinds and converts each to and from a fixed integer code in steps of 0x10.
 * toInt and valueOf(int) are exact inverses, and any int outside the seven codes throws
 * ApplicationException instead of falling back to a default.
 */
package collaboration.infrastructure.attachment.models;

import android.common.exception.ApplicationException;

public enum  AttachmentType{
    IMAGE,LOCATION,GIF,RECORD,AUDIO,VIDEO,FILE;
    /**
     * Codes are fixed per constant rather than taken from ordinal(), so reordering the constants
     * leaves them unchanged. A new constant needs a case here and in valueOf, or toInt throws.
     */
    public static int toInt(AttachmentType attachmentType){
        int rv = 0x00;
        switch(attachmentType){
            case IMAGE :
                rv = 0x00;
                break;
            case LOCATION:
                rv = 0x10;
                break;
            case GIF:
                rv = 0x20;
                break;
            case RECORD:
                rv = 0x30;
                break;
            case AUDIO:
                rv = 0x40;
                break;
            case VIDEO:
                rv = 0x50;
                break;
            case FILE:
                rv = 0x60;
                break;
            default:
                throw new ApplicationException("AttachmentType.toInt","Illegal attachment type " + attachmentType.toString());
        }
        return rv;
    }

    /**
     * Overloads the enum's built-in valueOf(String). The IMAGE initial value is never returned for
     * an unknown code; for example, 0x15 reaches default and throws.
     */
    public static AttachmentType valueOf(int value){
        AttachmentType rv = IMAGE;
        switch (value){
            case 0x00:
                rv = AttachmentType.IMAGE;
                break;
            case 0x10:
                rv = AttachmentType.LOCATION;
                break;
            case 0x20:
                rv = AttachmentType.GIF;
                break;
            case 0x30:
                rv = AttachmentType.RECORD;
                break;
            case 0x40:
                rv = AttachmentType.AUDIO;
                break;
            case 0x50:
                rv = AttachmentType.VIDEO;
                break;
            case 0x60:
                rv = AttachmentType.FILE;
                break;
            default:
                throw new ApplicationException("AttachmentType.valueOf","Illegal value in attachment type " + String.valueOf(value));
        }
        return rv;
    }
}
