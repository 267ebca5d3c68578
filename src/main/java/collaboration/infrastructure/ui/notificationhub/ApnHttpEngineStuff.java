package collaboration.infrastructure.ui.notificationhub;

import android.common.http.HttpEngine;

import collaboration.infrastructure.CollaborationHeart;

/**
 * The engine of the notification hub's calls. The hub keys its notifications by client installation, so the
 * calls carry no access token.
 */
public class ApnHttpEngineStuff {
    public static HttpEngine apnEngine = new HttpEngine(CollaborationHeart.globalUrl, "", null);
}
