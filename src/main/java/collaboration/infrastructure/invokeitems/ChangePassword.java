/*
 * Request item that changes an account password with an empty-bodied POST. The account type, name,
 * old password and new password are all placed in the URL path through UrlUtility.format.
 */
package collaboration.infrastructure.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

public class ChangePassword extends HttpInvokeItem{
	public HttpInvokeItemStandardOutput getOutput(){
		return (HttpInvokeItemStandardOutput) getResultObject();
	}

	public ChangePassword(String accountType, String accountName, String oldPassword, String newPassword){
		final String patten = "Accounts/{0}/{1}/{2}/ChangePassword/{3}";
		
		String url = UrlUtility.format(patten, accountType, accountName, oldPassword, newPassword);
		setRelativeUrl(url);
		setMethod("POST");
		setRequestBody("");
	}
}
