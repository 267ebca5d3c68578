/*
 * Holds one user's settings for a talk; a null Timestamp makes UserTalkDB store the current time.
 */
package com.solrorix.tupinche.talktime.entity;

import android.common.Guid;

import java.util.Date;

public class UserTalkEntity {
	
	public Guid Image;
	public Guid UserId;
	public Guid TalkId;
	public boolean NeedNotification;
	public Date Timestamp;
}
