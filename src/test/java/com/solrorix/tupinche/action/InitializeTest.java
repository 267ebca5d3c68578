/*
 * The test covers a refused access token on the ride-sharing engine. On a refusal, the engine
 * signs in again with the stored account, stores the new token in both DirectoryConfiguration and
 * itself, and makes the call again, so GetUserDetail succeeds. When the stored password no longer
 * signs in, the same refusal ends in handleFailure instead. One-element arrays carry each
 * callback's result out of the anonymous class for Wait.until to poll.
 */
package com.solrorix.tupinche.action;

import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.MainApplication;

import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

	@Test
	public void aRefusedTokenSignsInAgainWithTheStoredAccountAndTheCallIsMadeAgain() {
		SignedIn.as(2, "沈乘客");
		Context app = RuntimeEnvironment.getApplication();
		// The token from the seeded sign-in, to show that the retry obtained a different one.
		String token = DirectoryConfiguration.getAccessToken(app);
		// Replaces the stored token with one the server does not accept.
		DirectoryConfiguration.setAccessToken(app, "0123456789abcdef");
		final DirectoryUser[] user = new DirectoryUser[1];
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				new GetUserDetail(LoginConfiguration.getCurrentUserId(app)), 3, true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
						user[0] = ((GetUserDetail) item).getOutput();
					}

					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
					}
				});
		// Succeeds only after the refusal, the new sign-in and the repeated call.
		Wait.until(() -> user[0] != null);
		assertEquals("沈乘客", user[0].name);
		String fresh = DirectoryConfiguration.getAccessToken(app);
		// The fresh token differs from both the refused token and the original one.
		assertNotEquals("0123456789abcdef", fresh);
		assertNotEquals(token, fresh);
		// The engine holds the same token that was stored.
		assertEquals(fresh, MainApplication.getRideSharingEngineInstance().getAccessToken());

		// refused again while the stored password no longer signs in: the call fails
		DirectoryConfiguration.setAccessToken(app, "0123456789abcdef");
		// A wrong stored password makes the new sign-in fail, so the call cannot be retried.
		LoginConfiguration.setPassword(app, "wrong1");
		final boolean[] failed = new boolean[1];
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				new GetUserDetail(LoginConfiguration.getCurrentUserId(app)), 3, true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item, boolean isCache) {
					}

					@Override
					public void handleFailure(HttpInvokeItem item, boolean isCache) {
						failed[0] = true;
					}
				});
		// Ends only once the failure callback has run.
		Wait.until(() -> failed[0]);
	}
}
