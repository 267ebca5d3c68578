/*
 * Looks up the service base URLs configured for a corporation. It does this either by account name
 * with a GET, or by account type and auth code with a JSON POST. The response is copied field by
 * field into Result, which getOutput returns.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class LookupCorporationServices extends HttpInvokeItem {

		/**
		 * Holds one field per service URL, plus the corporation id and account name. Every string
		 * is empty rather than null when its key is missing from the response.
		 */
		public static class Result {
		public Guid CorporationId;
		public String DefaultDirectoryService;
		public String DefaultTalkTimeService;
		public String DefaultTaskForceService;
		public String DefaultNewsBoardService;
		public String DefaultDataCubeService;
		public String DefaultMomentGardenService;
		public String DefaultImageService;
		public String DefaultAudioService;
		public String DefaultNotificationHubService;
		public String DefaultAndroidApnService;
		public String DefaultAggregatedNotificationService;
		public String DefaultBlueOfficeService;
		public String DefaultMindRadarService;
		public String DefaultLiveVoteService;
		public String AccountName;
	}

	public LookupCorporationServices(String accountName) {
		// The account name goes in the query string, and the request body is empty.
		final String patten = "CorporationServices/Lookup?accountName={0}";
		String url = UrlUtility.format(patten, accountName);
		setRelativeUrl(url);
		setMethod("GET");

		String body = "";
		setRequestBody(body);
	}

    /**
     * In the POST variant, the account type and auth code go in a JSON body instead of the URL.
     */
    public LookupCorporationServices(int accountType, String o365AuthCode){
        final String url = "CorporationServices/Lookup";
        setRelativeUrl(url);
        setMethod("POST");

        JsonWriter jsonWriter = new JsonWriter();
        jsonWriter.beginObject();
        jsonWriter.name("AccountType").value(accountType);
        jsonWriter.name("O365AuthCode").value(o365AuthCode);
        jsonWriter.endObject();

        String body = jsonWriter.close();
        setRequestBody(body);
    }

	@Override
	protected Object deserializeResult(String body) throws Exception {
		// The body must be a JSON object or this line throws; the individual keys are optional.
		JSONObject jo = new JSONObject(body);
		Result result = new Result();
        // CorporationId is read through optGuid; all the other values are plain strings.
        result.CorporationId = JsonUtility.optGuid(jo, "CorporationId");
        result.DefaultDirectoryService = jo.optString("DefaultDirectoryService");
        result.DefaultTaskForceService = jo.optString("DefaultTaskForceService");
        result.DefaultTalkTimeService = jo.optString("DefaultTalkTimeService");
        result.DefaultNewsBoardService = jo.optString("DefaultNewsBoardService");
        result.DefaultMomentGardenService = jo.optString("DefaultMomentGardenService");
        result.DefaultDataCubeService = jo.optString("DefaultDataCubeService");
        // The image and audio URLs come from the DefaultImageHubService and DefaultAudioHubService
        // keys. These key names differ from the Result field names, so renaming a field does not
        // change the key it reads.
        result.DefaultImageService = jo.optString("DefaultImageHubService");
        result.DefaultAudioService = jo.optString("DefaultAudioHubService");
        result.DefaultNotificationHubService = jo.optString("DefaultNotificationHubService");
        result.DefaultAndroidApnService = jo.optString("DefaultAndroidApnService");
        result.DefaultAggregatedNotificationService = jo.optString("DefaultAggregatedNotificationService");
        result.DefaultBlueOfficeService = jo.optString("DefaultBlueOfficeService");
        result.DefaultMindRadarService = jo.optString("DefaultMindRadarService");
        result.DefaultLiveVoteService = jo.optString("DefaultLiveVoteService");
		result.AccountName = jo.optString("AccountName");
		return result;
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}
}
