/*
 * Per-field switches that MessageSerializer checks when writing a message; Id and TalkId default
 * to off, the rest on.
 */
package com.solrorix.tupinche.talktime.serializations;

public class MessageFormat {
    public boolean Id = false;
    public boolean TalkId = false;
    public boolean CreatorUserId = true;
    public boolean Type = true;
    public boolean Text = true;
    public boolean AttachmentsJson=true;
    public boolean CreatedDate=true;
}
