/*
 * Builds a request that marks a user's messages in a talk as read up to a timestamp. It sets only
 * the URL and adds no response parsing of its own.
 */
package com.solrorix.tupinche.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class MessageMarkRead extends HttpInvokeItem {
	public MessageMarkRead(Guid userId, Guid talkId, String timestamp) {
		// MessageMarkRead get url

		String patten = "Users/{0}/Talks/{1}/Messages/MarkRead?timestamp={2}";
		setRelativeUrl(UrlUtility.format(patten, userId, talkId, timestamp));
	}
}
