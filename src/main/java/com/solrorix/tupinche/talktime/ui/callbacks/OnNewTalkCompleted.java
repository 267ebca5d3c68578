/*
 * Callback reporting a new talk's id together with a boolean outcome flag.
 */
package com.solrorix.tupinche.talktime.ui.callbacks;

import android.common.Guid;

public interface OnNewTalkCompleted
{
	public void newTalkCompleted(Guid newTalkId, boolean result);
}
