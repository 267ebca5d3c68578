/*
 * Signs a user in against the login engine and, through a shared authorization-failure listener,
 * renews an expired access token and replays the request that failed. The listener reads the saved
 * account name and password from LoginConfiguration and calls signIn. On success it stores the new
 * token, updates the engines and re-sends the original item if that item is flagged for token
 * expiry. signIn reports through three OnSignInCompleted callbacks: success for result code 0,
 * sign failure for any other code, and network failure when the call itself fails. A successful
 * signIn saves the credentials it was given, and the listener reads those for later renewals.
 */
package com.solrorix.tupinche.action;

import android.common.AuthorizationFailedListener;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeContext;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import collaboration.infrastructure.invokeitems.Login;
import collaboration.infrastructure.ui.callbacks.OnSignInCompleted;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.MainApplication;

import java.util.HashMap;

public class Initialize {
    /**
     * Shared listener for engines whose calls are rejected as unauthorized; it signs in again
     * using the application context rather than any activity.
     */
    public static AuthorizationFailedListener auth = new AuthorizationFailedListener() {
        @Override
        public void onAuthorizationFailed(final HttpEngine httpEngine, final HttpInvokeContext httpInvokeContext) {
            // refresh access token
            signIn(MainApplication.getAppContext(),
                    LoginConfiguration.getAccountName(MainApplication.getAppContext()),
                    LoginConfiguration.getPassword(MainApplication.getAppContext()),
                    true,
                    new OnSignInCompleted() {
                        @Override
                        public void onSignSuccess(Guid UserId, String accessToken) {
                            // The token is stored, pushed to the application's engines, and set
                            // directly on the engine that raised the failure, so the replay below
                            // carries it.
                            DirectoryConfiguration.setAccessToken(MainApplication.getAppContext(), accessToken);
                            // reset httpEngine's access tokens
                            MainApplication.refreshHttpEngineAccessToken();

                            httpEngine.setAccessToken(accessToken);
                            // need to handle the failed request and invoke again
                            if(httpInvokeContext.item.isAccessTokenExpireCallback()) {
                                httpEngine.invokeAsync(
                                        httpInvokeContext.item,
                                        httpInvokeContext.invokeType,
                                        httpInvokeContext.isCallbackOnUIThread,
                                        httpInvokeContext.callback);
                                // The flag is cleared once the replay is queued, so another
                                // authorization failure on this item is not replayed again by this
                                // path.
                                httpInvokeContext.item.setAccessTokenExpireCallback(false);
                            }
                        }

                        @Override
                        public void onSignNetWorkFailed() {
                            // Failure reaches the original callback only when it expects UI-thread
                            // delivery, the item is still flagged and a callback exists; otherwise
                            // nothing is reported. The flag is cleared first so the item is
                            // reported once.
                            if (httpInvokeContext.isCallbackOnUIThread && httpInvokeContext.item.isAccessTokenExpireCallback() && httpInvokeContext.callback != null) {
                                httpInvokeContext.item.setAccessTokenExpireCallback(false);
                                httpInvokeContext.callback.handleFailure(httpInvokeContext.item, false);
                            }
                        }

                        @Override
                        public void onSignFailed(HttpInvokeItem item, boolean isCache) {
                            // Same rule as a network failure, but the cache flag from the login
                            // response is forwarded.
                            if (httpInvokeContext.isCallbackOnUIThread && httpInvokeContext.item.isAccessTokenExpireCallback() && httpInvokeContext.callback != null) {
                                httpInvokeContext.item.setAccessTokenExpireCallback(false);
                                httpInvokeContext.callback.handleFailure(httpInvokeContext.item, isCache);
                            }
                        }
                    });
        }
    };

    /** Perform user sign in. The result will be sent in callback. */
    public static void signIn(final Context context,
                              final String accountNameString,
                              final String passwordString,
                              final boolean isAutoSignIn,
                              final OnSignInCompleted signInCompleted) {
        // The login engine is given a map holding only the JSON Content-Type header before the
        // Login item is sent.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        MainApplication.getLoginEngineInstance().setHeaders(headers);
        Login login = new Login(accountNameString, passwordString);
        // Arguments follow the order used by the replay above: item, invoke type 3, callback on
        // the UI thread, then the callback.
        MainApplication.getLoginEngineInstance().invokeAsync(login, 3, true,
                new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        Login.Result result = ((Login) item).getOutput();
                        int resultCode = (int) result.code;
                        // Only code 0 counts as success, and the account name and password are
                        // saved before the caller is told, so the renewal listener can reuse them;
                        // any other code, such as 1, goes to onSignFailed.
                        if (resultCode == 0) {
                            String accessToken = result.accessToken;
                            LoginConfiguration.setAccountName(context, accountNameString);
                            LoginConfiguration.setPassword(context, passwordString);
                            signInCompleted.onSignSuccess(result.userId, accessToken);
                        } else {
                            signInCompleted.onSignFailed(item, isCache);
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                        // Transport failures pass no item to the caller, unlike onSignFailed.
                        signInCompleted.onSignNetWorkFailed();
                    }
                });
    }

}
