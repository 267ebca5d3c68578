/*
 * Links one user to one talk together with that user's role.
 */
package com.solrorix.tupinche.talktime.entity;

import android.common.Guid;

public class TalkParticipantEntity {
	public Guid TalkId;
	public Guid UserId;
	public TalkParticipantRole Role;
}
