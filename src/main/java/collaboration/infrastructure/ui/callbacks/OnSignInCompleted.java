/*
 * Receives a sign-in result: success with user id and token, a network failure, or a failed
 * request.
 */
package collaboration.infrastructure.ui.callbacks;

import android.common.Guid;
import android.common.http.HttpInvokeItem;

public interface OnSignInCompleted {
    void onSignSuccess(Guid userId, String token);

    void onSignNetWorkFailed();

    void onSignFailed(HttpInvokeItem item, boolean isCache);

}
