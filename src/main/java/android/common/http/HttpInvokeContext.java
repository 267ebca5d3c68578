package android.common.http;

/**
 * The arguments of one invokeAsync call, so that an AuthorizationFailedListener can invoke it again.
 */
public class HttpInvokeContext {
    public HttpInvokeItem item;
    public int invokeType;
    public boolean isCallbackOnUIThread;
    public HttpEngineCallback callback;

    public HttpInvokeContext(HttpInvokeItem item, int invokeType, boolean isCallbackOnUIThread,
            HttpEngineCallback callback) {
        this.item = item;
        this.invokeType = invokeType;
        this.isCallbackOnUIThread = isCallbackOnUIThread;
        this.callback = callback;
    }
}
