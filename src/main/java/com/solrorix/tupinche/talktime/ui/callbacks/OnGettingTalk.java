/*
 * Callback receiving either a retrieved talk's id or a failure notice.
 */
package com.solrorix.tupinche.talktime.ui.callbacks;

import android.common.Guid;

public interface OnGettingTalk
{
	public void onTalkGot(Guid talkId);
	public void onGettingTalkFailed();
}
