/*
 * Builds a POST request that creates a talk for a trip between a driver and a passenger. The
 * endpoint depends on whether the request comes from the driver. The reply's code and new talk id
 * are read into a Result, which getOutput returns.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.talktime.entity.TalkRequestEntity;

import org.json.JSONObject;

public class CreateTalk extends HttpInvokeItem
{
	public Result getOutput()
	{
		return (Result)getResultObject();
	}
	
	public CreateTalk(TalkRequestEntity talkRequestEntity,boolean isFromDriver)
	{
		// The flag only picks the endpoint: true posts to Drivers/Talks/Create and false to
		// Talks/UserRequest/Create, while the body is the same for both.
		if(isFromDriver)
			this.setRelativeUrl("Drivers/Talks/Create");
		else
			this.setRelativeUrl("Talks/UserRequest/Create");
		this.setMethod("POST");
		JsonWriter writer=new JsonWriter();
		// The body is one object with TripId, DriverId and PassengerId, taken from the request
		// entity in that order.
		writer.beginObject();
		writer.name("TripId").value(talkRequestEntity.getTripId());
		writer.name("DriverId").value(talkRequestEntity.getDriverId());
		writer.name("PassengerId").value(talkRequestEntity.getPassengerId());
		writer.endObject();
		this.setRequestBody(writer.close());
		
	}
	
	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		JSONObject json = new JSONObject(resultText);
		
		Result result = new Result();
		
		// Only Code and TalkId are read; a missing Code is stored as 0 by optInt.
		result.code = json.optInt("Code");
		result.talkId=JsonUtility.optGuid(json, "TalkId");
		
		return result;
	}
	
	public static class Result extends HttpInvokeItemStandardOutput
	{
		public Guid talkId;
	}
}
