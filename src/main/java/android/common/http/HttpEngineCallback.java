package android.common.http;

/**
 * Result of HttpEngine.invokeAsync; isCache tells whether the item was filled from the cache.
 */
public interface HttpEngineCallback {
    void handleSuccess(HttpInvokeItem item, boolean isCache);

    void handleFailure(HttpInvokeItem item, boolean isCache);
}
