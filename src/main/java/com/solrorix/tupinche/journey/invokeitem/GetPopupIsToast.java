/*
 * Asks the server for a user's system message and turns the JSON reply into a MessageResponse
 * holding a result code and one Message. The constructor sets a GET on the user's message path,
 * and deserializeResult logs the raw reply and maps its fields. Message carries the link, target
 * link, type and enable flag read from the reply.
 */
package com.solrorix.tupinche.journey.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class GetPopupIsToast extends HttpInvokeItem {
    public GetPopupIsToast(Guid userId) {
        String url = UrlUtility.format("users/{0}/system/message", userId);
        setMethod("GET");
        setRelativeUrl(url);
    }

    @Override
    protected Object deserializeResult(String resultJsonText) throws Exception {
        String body = resultJsonText;
        // The whole reply text is written to the error log under a fixed tag every time a reply is
        // parsed.
        Log.e("--body--", "--" + body);
        MessageResponse result = new MessageResponse();
        // An empty reply yields a MessageResponse with code 0 and a null message, so callers of
        // getMessage must check for null.
        if (!TextUtils.isEmpty(body)) {
            JSONObject jsonObject = JsonUtility.parseJsonObject(body);
            // Code is read with a capital C while the message keys below are lower-case; each key
            // must match the server's spelling exactly.
            result.setCode(jsonObject.optInt("Code"));

            Message message=new Message();
            // optString and optBoolean turn missing keys into empty strings or false, so a reply
            // without isEnable leaves the message disabled.
            message.setUrl(jsonObject.optString("url"));
            message.setEnable(jsonObject.optBoolean("isEnable"));
            message.setGotoUrl(jsonObject.optString("gotoUrl"));
            message.setType(jsonObject.optString("type"));
            result.setMessage(message);
        }
        return result;
    }

    public class MessageResponse {
        private int Code;
        private Message message;

        public int getCode() {
            return Code;
        }

        public void setCode(int code) {
            Code = code;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }
    }

    public class Message {
        private String gotoUrl;
        private String url;
        private String type;

        public String getGotoUrl() {
            return gotoUrl;
        }

        public void setGotoUrl(String gotoUrl) {
            this.gotoUrl = gotoUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isEnable() {
            return isEnable;
        }

        public void setEnable(boolean enable) {
            isEnable = enable;
        }

        private boolean isEnable;
    }

    public MessageResponse getOutput() {
        return (MessageResponse) getResultObject();
    }
}
