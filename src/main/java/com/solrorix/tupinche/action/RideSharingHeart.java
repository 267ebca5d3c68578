/*
 * Builds the app's fixed set of module applications and creates each one against the host
 * application, in list order.
 */
package com.solrorix.tupinche.action;

import collaboration.infrastructure.ui.DirectoryApplication;

import com.solrorix.tupinche.common.HostApplication;
import com.solrorix.tupinche.common.ModuleApplication;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;

import java.util.ArrayList;

public class RideSharingHeart {

    public static ArrayList<ModuleApplication> moduleApplications = new ArrayList<ModuleApplication>();

    /**
     * The list is rebuilt before the loop, so each call creates fresh module instances and none is
     * created twice in one call.
     */
    public static void init(final HostApplication context) {
        initializeModules();
        for (ModuleApplication moduleApplication : moduleApplications) {
            moduleApplication.onModuleCreated(context);
        }
    }

    public static void initializeModules() {
        // Clearing first keeps repeated calls from growing the shared static list; directory comes
        // before talk time.
        moduleApplications.clear();

        DirectoryApplication directoryApplication = new DirectoryApplication();
        moduleApplications.add(directoryApplication);

        TalkTimeApplication talkTimeApplication = new TalkTimeApplication();
        moduleApplications.add(talkTimeApplication);
    }
}
