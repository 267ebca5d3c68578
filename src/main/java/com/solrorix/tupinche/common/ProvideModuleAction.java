/*
 * Plain holder for an action entry tied to a module id: a click listener or intent, an icon
 * resource and a label.
 */
package com.solrorix.tupinche.common;

import android.common.Guid;
import android.content.Intent;
import android.view.View;

public class ProvideModuleAction {
		public View.OnClickListener listener;
		public Intent intent;
		public int resourceId;
		public String text;
		public Guid moduleId;
}
