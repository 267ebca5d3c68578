/*
 * Posts a mark-read request for a user's system message of a given type, with the user id in the
 * path and the type in the query and no body; getOutput returns the standard output.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class MarkReadIsPopup extends HttpInvokeItem {
    public MarkReadIsPopup(Guid userid, String type) {
        String url = UrlUtility.format("/users/{0}/system/message/markRead?type={1}", userid, type);
        setMethod("POST");
        setRelativeUrl(url);
    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }
}
