package android.common;

import android.common.http.HttpEngine;
import android.common.http.HttpInvokeContext;

/**
 * Told by HttpEngine of a 401 reply; the context is null for uploads.
 */
public interface AuthorizationFailedListener {
    void onAuthorizationFailed(HttpEngine engine, HttpInvokeContext context);
}
