/*
 * Maps talk kinds to int codes and back: OneToOne is 0 and Group is 0x10.
 */
package com.solrorix.tupinche.talktime.entity;

public enum TalkType
{
  OneToOne,
  Group;


    public int toInt() {
        int value = 0;
        if (this.equals(TalkType.OneToOne)) {
        } else if (this.equals(TalkType.Group)) {
            value = 0x10;
        }
        return value;
    }

    /**
     * Any code other than 0x10 decodes as OneToOne.
     */
    public static TalkType valueOf(int sql) {
        TalkType value = TalkType.OneToOne;
        switch(sql) {
            case 0x0:
                value = TalkType.OneToOne;
                break;
            case 0x10:
                value = TalkType.Group;
                break;
        }

        return value;
    }
}
