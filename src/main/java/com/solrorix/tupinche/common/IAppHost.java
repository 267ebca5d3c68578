/*
 * Operations a host offers to plugged-in modules: replacing the main fragment, starting activities
 * with or without a result, and gathering the actions provided for a module id.
 */
package com.solrorix.tupinche.common;

import android.common.Guid;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public interface IAppHost {
	void mainFrameChangeFragment(Fragment content, String moduleName);
	void switchActivity(Intent intent);
	void switchActivityAsResult(Intent intent, int resultCode);

	ArrayList<ProvideModuleAction> importModuleActionView(Guid moduleId);
}
