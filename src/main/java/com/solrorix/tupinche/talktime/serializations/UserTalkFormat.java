/*
 * Switches for UserTalkSerializer's writer; all three default to false, so a fresh format writes
 * an empty object.
 */
package com.solrorix.tupinche.talktime.serializations;

public class UserTalkFormat {
    public boolean TalkId ;
    public boolean UserId ;
    public boolean NeedNotification;


}
