/*
 * Models a piece of external content (type, image id, text and URL) and converts it to and from
 * JSON. Format flags choose which keys serialization writes.
 */
package com.solrorix.tupinche.common.entity;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalContent {
	public ExternalContentType type;
	public Guid imageId;
	public String text;
	public String url;

	/**
	 * Every flag defaults to true, so a fresh Format writes all four keys.
	 */
	public static class Format {
		public boolean type = true;
		public boolean imageId = true;
		public boolean url = true;
		public boolean text = true;
	}

	/**
	 * Keys come out in the order ImageId, Type, Text, Url. A null type makes the switch in toInt
	 * throw NullPointerException.
	 */
	public static void serializeExternalContent(JsonWriter writer, ExternalContent externalContent, Format externalContentFormat) {
		writer.beginObject();

		if (externalContentFormat.imageId) {
			writer.name("ImageId").value(externalContent.imageId);
		}

		if (externalContentFormat.type) {
			writer.name("Type").value(ExternalContentType.toInt(externalContent.type));
		}

		if (externalContentFormat.text) {
			writer.name("Text").value(externalContent.text);
		}

		if (externalContentFormat.url) {
			writer.name("Url").value(externalContent.url);
		}

		writer.endObject();
	}
	
	public static void serialize(JsonWriter writer, List<ExternalContent> externalContents, Format externalContentFormat) {
		writer.beginArray();
		for (ExternalContent externalContent : externalContents) {
			ExternalContent.serializeExternalContent(writer, externalContent, externalContentFormat);
		}
		writer.endArray();
	}
	
	/**
	 * A missing Type reads as 0 and so maps to Web, while any other number throws
	 * NotSupportedException. A missing Text or Url becomes an empty string.
	 */
	public static ExternalContent deserialize(JSONObject json) {
		ExternalContent externalContent = new ExternalContent();
		externalContent.type = ExternalContentType.valueOf(json.optInt("Type"));
		externalContent.imageId = JsonUtility.optGuid(json, "ImageId");
		externalContent.text = json.optString("Text");
		externalContent.url = json.optString("Url");
		return externalContent;
	}
	
	/**
	 * Elements are expected to be JSON objects, and the returned list keeps the array's order.
	 */
	public static List<ExternalContent> deserialize(JSONArray json) {
		List<ExternalContent> entities = new ArrayList<ExternalContent>();
		for (int i = 0; i < json.length(); i++) {
			entities.add(ExternalContent.deserialize(json.optJSONObject(i)));
		}
		return entities;
	}
}
