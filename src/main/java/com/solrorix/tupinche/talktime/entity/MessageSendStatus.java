/*
 * Maps each send state to an int code and back: Sent is 0, Sending is 0x10 and SendFailed is 0x20.
 */
package com.solrorix.tupinche.talktime.entity;

public enum MessageSendStatus {
    Sent,
    Sending,
    SendFailed;


    public int toInt() {
        int value = 0;
        if (this.equals(MessageSendStatus.Sent)) {
            value = 0x0;
        } else if (this.equals(MessageSendStatus.Sending)) {
            value = 0x10;
        } else if (this.equals(MessageSendStatus.SendFailed)) {
            value = 0x20;
        }
        return value;
    }

    /**
     * Overloads the enum's valueOf(String); any code other than 0, 0x10 or 0x20 falls back to
     * Sending, so valueOf(s.toInt()) returns s for every constant.
     */
    public static MessageSendStatus valueOf(int sql) {
        MessageSendStatus value = MessageSendStatus.Sending;
        switch (sql) {
            case 0:
                value = MessageSendStatus.Sent;
                break;
            case 0x10:
                value = MessageSendStatus.Sending;
                break;
            case 0x20:
                value = MessageSendStatus.SendFailed;
                break;
        }

        return value;
    }
}
