/*
 * Cancels a passenger's request to join a trip with a POST to the cancel path that has no body.
 * Only the trip's id is read from the Trip, and getOutput returns the standard output.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.journey.datamodel.Trip;

public class PostCarPoolCancel extends HttpInvokeItem {
    public PostCarPoolCancel(Guid userId, Trip trip) {
        String url = UrlUtility.format("Passengers/{0}/Trips/{1}/Request/Cancel", userId, trip.getId());
        setMethod("POST");
        setRelativeUrl(url);
    }

    public HttpInvokeItemStandardOutput getOutput() {
        return (HttpInvokeItemStandardOutput) getResultObject();
    }
}
