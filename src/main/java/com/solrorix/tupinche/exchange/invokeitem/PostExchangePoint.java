/*
 * Sends a POST whose path carries the redeem code and whose query string carries the user id and
 * point count; no body is set, and getOutput reads the result as the base class's standard output.
 */
package com.solrorix.tupinche.exchange.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class PostExchangePoint extends HttpInvokeItem {
    public PostExchangePoint(String redeemCode,Guid userId,int point) {
        String url=UrlUtility.format("Users/Cards/{0}/Points/Point?userId={1}&point={2}", redeemCode,userId,point);
        setMethod("POST");
        setRelativeUrl(url);
    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) this.getResultObject();
    }
}
