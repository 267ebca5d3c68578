/*
 * Sets the status of one passenger's request on a driver's trip with a POST that has no body. The
 * driver id, trip id and requesting user id fill the path in that order, the integer status goes
 * in the query, and getOutput returns the standard output.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class UpdateTripRequestStatus extends HttpInvokeItem {
    public UpdateTripRequestStatus(Guid userId, Guid tripId, Guid tripRequestUserId, int tripStatus) {
        String url = UrlUtility.format("Drivers/{0}/Trips/{1}/TripRequest/{2}?tripStatus={3}", userId, tripId,
                tripRequestUserId,tripStatus);
        setMethod("POST");
        setRelativeUrl(url);
    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }
}
