/*
 * Callback that reports, for a talk id, whether it was attached.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;

public interface OnAttachedListener {
	 void onAttached(Guid talkId, boolean attached);
}
