/*
 * Field switches that TalkParticipantSerializer checks when writing each participant object.
 */
package com.solrorix.tupinche.talktime.serializations;

public class TalkParticipantFormat {

    public boolean TalkId = false;
    public boolean UserId = true;
    public boolean Role = true;
    public boolean NickName = true;
}
