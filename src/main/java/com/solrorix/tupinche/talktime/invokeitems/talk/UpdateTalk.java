/*
 * Builds a POST request that updates a talk's name and type, with the talk id in the URL and both
 * values in a JSON body.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.talktime.entity.TalkType;

public class UpdateTalk extends HttpInvokeItem
{

	public UpdateTalk(Guid talkId, String name, TalkType type)
	{
		String patten = "Talks/{0}/Update";
		setRelativeUrl(UrlUtility.format(patten, talkId));
		this.setMethod("POST");
		
		JsonWriter json = new JsonWriter();
		json.beginObject();
		json.name("Name").value(name);
		// The type is sent as its toInt number, so the server receives an integer under Type.
		json.name("Type").value(type.toInt());
		json.endObject();
		
		this.setRequestBody(json.close());
	}
	
}
