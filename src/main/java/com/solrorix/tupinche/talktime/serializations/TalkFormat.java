/*
 * Switches for TalkSerializer, with a nested TalkParticipantFormat that is passed on when the
 * participants array is written.
 */
package com.solrorix.tupinche.talktime.serializations;

public class TalkFormat {
    public boolean Id = false;
    public boolean Name=true;
    public boolean Type = true;
    public boolean Image = true;
    public boolean CreatedDate = false;
    public boolean Participants = true;
    public TalkParticipantFormat TalkParticipantFormat =new  TalkParticipantFormat();
    public boolean UserTalk = true;
}
