/*
 * Maps message kinds to int codes and back: Normal is 0 and System is 0x10000000.
 */
package com.solrorix.tupinche.talktime.entity;

public enum MessageType {
    Normal,
    System;


    public int toInt() {
        int value = 0;
        if (this.equals(MessageType.Normal)) {

        } else if (this.equals(MessageType.System)) {
            value = 0x10000000;
        }
        return value;
    }

    /**
     * Any code other than those two decodes as Normal.
     */
    public static MessageType valueOf(int sql) {
        MessageType value = MessageType.Normal;

        switch (sql) {
            case 0x0:
                value = MessageType.Normal;
                break;
            case 0x10000000:
                value = MessageType.System;
                break;
        }
        return value;
    }
}
