/*
 * Maps participant roles to int codes and back: Creator is 0 and Attendee is 0x10.
 */
package com.solrorix.tupinche.talktime.entity;

public enum TalkParticipantRole {
	Creator,
	Attendee;
	
    public int toInt() {
	  int value = 0;
	  if(this.equals(TalkParticipantRole.Creator)) {
	    
      } else if(this.equals(TalkParticipantRole.Attendee)) {
        value = 0x10;
      }
	  return value;
    }
    
	/**
	 * Any code other than 0x10 decodes as Creator.
	 */
	public static TalkParticipantRole valueOf(int sql) {
	    TalkParticipantRole value = TalkParticipantRole.Creator;
		
		switch(sql) {
		case 0x0:
			value = TalkParticipantRole.Creator;
			break;
		case 0x10:
			value = TalkParticipantRole.Attendee;
			break;
		}
		return value;
    }
}
