/*
 * Builds a POST request that sends a trip's grade, dismiss comment and numeric status code to a
 * per-passenger trip status endpoint. The URL and JSON body are fixed once in the constructor.
 * getOutput casts whatever result object the base class stored to HttpInvokeItemStandardOutput.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.journey.datamodel.Trip;

public class UpdateTripStatus extends HttpInvokeItem {

	/**
	 * Get the output
	 */
	public HttpInvokeItemStandardOutput getOutput() {
		return (HttpInvokeItemStandardOutput)this.getResultObject();
	}
	
	/**
	 * The constructor
	 * 
	 * @param userId: user id
	 * @param trip: trip whose status is updated
	 */
	public UpdateTripStatus(Guid userId, Trip trip) {
		String relativeUrl = "Passengers/{0}/Trips/{1}/Status";
		// UrlUtility.format fills {0} with the user id and {1} with the trip id.
		relativeUrl = UrlUtility.format(relativeUrl, userId, trip.getId());
		
		this.setMethod("POST");
		this.setRelativeUrl(relativeUrl);
		
		JsonWriter jsonWriter = new JsonWriter();
		
		jsonWriter.beginObject();
		jsonWriter.name("Grade").value(trip.getGrade());
		jsonWriter.name("Comment").value(trip.getDismissComment());
		jsonWriter.name("Status").value(trip.getStatus().value());
		jsonWriter.endObject();
		
		this.setRequestBody(jsonWriter.close());
	}
}
