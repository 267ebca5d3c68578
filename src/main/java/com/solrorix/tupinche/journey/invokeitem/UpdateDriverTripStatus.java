/*
 * Changes a driver trip's status with a POST that has no body: the user id and trip id go in the
 * path and the integer status goes into the query unchecked. getOutput returns the standard
 * output.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.journey.datamodel.Trip;

public class UpdateDriverTripStatus extends HttpInvokeItem {
    public UpdateDriverTripStatus(Guid userId, Trip trip, int tripStatus) {
        String url = UrlUtility.format("Drivers/{0}/Trips/{1}?tripStatus={2}", userId, trip.getId(), tripStatus);
        setMethod("POST");
        setRelativeUrl(url);
    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }
}
