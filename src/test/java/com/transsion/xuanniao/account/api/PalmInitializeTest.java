/*
 * Drives the account provider that the SDK calls, through a test host under Robolectric, and
 * checks each call against the secure store, the shared preferences, the recorded broadcasts and a
 * mock server. setUp builds a new host for every test and tearDown closes it, so no state is
 * carried from one test to the next. The provider, the preferences file and the store singleton
 * all come from that host. Asynchronous effects are checked by waiting on a condition with
 * Host.await, and the mock server's request count shows which calls actually reached the network.
 */
package com.transsion.xuanniao.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import app.account.security.SecureAccountStore;

import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import palmid.host.Host;
import seltalio.auth.flow.AuthConfig;
import tech.palm.lib.net.BaseModeApp;

/** The seven calls of the provider that PalmInitialize registers, as the SDK makes them. */
@RunWith(RobolectricTestRunner.class)
public class PalmInitializeTest {
    /**
     * Gives each test the app, the mock server and the list of broadcasts the provider sent.
     */
    private Host host;
    private XNManager.AccountProvider provider;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        provider = host.provider();
        // The same preferences file the provider reads; tests write flags into it directly to
        // build edge cases such as a timed-out session.
        prefs = host.app.getSharedPreferences("AccountPrefs", 0);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Shortcut to the process-wide store singleton, which the provider writes and the assertions
     * read.
     */
    private SecureAccountStore store() {
        return SecureAccountStore.Holder.instance;
    }

    /**
     * The first call uploads the key and records the namespace; the second call with the same
     * namespace must leave the server's request count at one, so the upload happens once while
     * isKeyUploaded is set.
     */
    @Test
    public void applyKeyUploadsTheSignatureKeyOnce() throws Exception {
        provider.applyKey(host.app, "partner", false);
        Host.await(() -> store().isKeyUploaded());
        assertEquals("partner", AuthConfig.ConfigHolder.instance.namespace);
        // Exactly one device key reaches the server after the first upload.
        assertEquals(1, host.server.deviceKeys.size());

        provider.applyKey(host.app, "partner", false);
        // A condition that is already true, placed so the count below is read after the second
        // call.
        Host.await(() -> true);
        assertEquals(1, host.server.server.getRequestCount());
        // With save false the base mode reads 1; the next test expects 2 when save is true.
        assertEquals(1, BaseModeApp.MODE);
    }

    /**
     * The normal server property points at an unreachable port and the test property at the mock
     * server, so the key upload can only succeed if save true switches both mode values to 2 and
     * uses the test server.
     */
    @Test
    public void applyKeyWithSaveSwitchesToTheTestServer() throws Exception {
        System.setProperty("palmid.server.test", System.getProperty("palmid.server"));
        System.setProperty("palmid.server", "http://localhost:1");
        try {
            provider.applyKey(host.app, "partner", true);
            assertEquals(2, BaseModeApp.MODE);
            assertEquals(2, PalmConstants.SERVER_MODE);
            Host.await(() -> store().isKeyUploaded());
        } finally {
            // Cleared in finally, so an assertion failure does not leave the test-server property
            // set for later tests.
            System.clearProperty("palmid.server.test");
        }
    }

    /**
     * A timed-out flag stored beforehand must be cleared by setToken, isLogged must turn true and
     * both tokens must land in the store.
     */
    @Test
    public void setTokenSignsInAndBroadcasts() throws Exception {
        prefs.edit().putBoolean("is_login_time_out", true).apply();
        assertFalse(provider.isLogged(host.app));

        provider.setToken(host.app, "access", "refresh");

        assertTrue(provider.isLogged(host.app));
        assertFalse(prefs.getBoolean("is_login_time_out", true));
        assertEquals("access", store().getToken());
        assertEquals("refresh", store().getRefreshToken());
        // The change broadcast arrives asynchronously, hence the wait; it must carry notify and
        // is_login both true.
        Host.await(() -> host.broadcasts.size() == 1);
        Intent changed = host.broadcasts.get(0);
        assertEquals("intent.action.ACCOUNT_CHANGED", changed.getAction());
        assertTrue(changed.getBooleanExtra("notify", false) && changed.getBooleanExtra("is_login", false));

        // An empty access token counts as signed out even though a refresh token is given.
        provider.setToken(host.app, "", "refresh");
        assertFalse(provider.isLogged(host.app));
    }

    /**
     * The first call answers null and starts a profile fetch; once the store holds the account,
     * the second call answers from the store, which the single recorded request confirms.
     */
    @Test
    public void getAccountInfoFetchesTheProfileThenAnswersFromTheStore() throws Exception {
        host.signIn("ada", "Ada");
        assertNull(provider.getAccountInfo(host.app));
        Host.await(() -> store().loadAccount() != null);

        JSONObject account = new JSONObject(provider.getAccountInfo(host.app));
        assertEquals("Ada", account.getString("nickname"));
        assertEquals("ada", account.getString("username"));
        assertEquals("/sdk/account/get-profile-crypt", host.server.server.takeRequest().getRequestUrl().encodedPath());
        assertEquals(1, host.server.server.getRequestCount());
    }

    /**
     * A forced refresh replaces the refresh token, stores key_refresh_time and broadcasts; a
     * second forced call right after returns false without any request, so the count stays at one.
     */
    @Test
    public void refreshTokenStoresTheNewPairAtMostOnceInSevenDays() throws Exception {
        String[] tokens = host.signIn("ada", "Ada");

        assertTrue(provider.refreshToken(host.app, null, true));
        assertFalse(store().getRefreshToken().equals(tokens[1]));
        assertTrue(prefs.getLong("key_refresh_time", 0) > 0);
        Host.await(() -> host.broadcasts.size() == 1);

        assertFalse(provider.refreshToken(host.app, null, true));
        assertEquals(1, host.server.server.getRequestCount());
    }

    /**
     * A refresh token passed in explicitly is used instead of the stored one and gives a second
     * broadcast; an asynchronous refresh returns false at once and stores its new pair later.
     */
    @Test
    public void refreshTokenWithAGivenKeyBroadcastsAndAsyncRefreshStores() throws Exception {
        String[] tokens = host.signIn("ada", "Ada");
        // other[1] is the refresh token of a second user, handed to refreshToken below.
        String[] other = host.server.signIn("bob", "Bob", "234-8030000002");

        assertTrue(provider.refreshToken(host.app, other[1], true));
        Host.await(() -> host.broadcasts.size() == 2);

        // Removing the timestamp reopens the refresh window; with false the call returns false
        // while the refresh runs in the background, so the test waits for the stored token to
        // change.
        prefs.edit().remove("key_refresh_time").apply();
        String refresh = store().getRefreshToken();
        assertFalse(provider.refreshToken(host.app, null, false));
        Host.await(() -> !store().getRefreshToken().equals(refresh));
        assertTrue(prefs.getLong("key_refresh_time", 0) > 0);
        assertFalse(tokens[1].equals(store().getRefreshToken()));
    }

    /**
     * An unknown refresh token makes the refresh fail; the stored pair stays and key_refresh_time
     * remains 0.
     */
    @Test
    public void refreshTokenWithAnUnknownRefreshTokenKeepsTheOldPair() throws Exception {
        provider.setToken(host.app, "stale-access", "stale-refresh");

        assertFalse(provider.refreshToken(host.app, null, true));

        assertEquals("stale-refresh", store().getRefreshToken());
        assertEquals(0, prefs.getLong("key_refresh_time", 0));
    }

    /**
     * The scope is approved for this client and the account is cached first, so silent login needs
     * no consent screen.
     */
    @Test
    public void silentLoginHandsBackTheAuthCodeAndTheAccount() throws Exception {
        host.signIn("ada", "Ada");
        host.server.approve("ada", Host.CLIENT, "profile");
        provider.getAccountInfo(host.app);
        Host.await(() -> store().loadAccount() != null);
        // The third argument false asks for an auth code rather than a token, as the token-wanting
        // test below shows with true.
        PalmAuthRequest request = host.request("profile", "s1", false);

        provider.silentLogin(host.app, request.getAuthRequestId());
        Host.await(request::isDone);

        JSONObject token = new JSONObject(request.getResult().getString("token_info"));
        assertTrue(token.getString("auth_code").startsWith("ac_"));
        assertTrue(token.getString("open_id").startsWith("oid_"));
        assertEquals("Ada", new JSONObject(request.getResult().getString("user_info")).getString("nickName"));
        // linked_id is the decimal hash code of the stored account's id.
        assertEquals(String.valueOf(store().loadAccount().xuanniaoId.hashCode()), request.getResult().getString("linked_id"));
    }

    /**
     * The access token is expired and a token is wanted: silent login refreshes first, then
     * exchanges the code, and expires_in comes back as 7200 from the mock server.
     */
    @Test
    public void silentLoginExchangesTheCodeWhenTheAppWantsATokenAfterRefreshingAnExpiredOne() throws Exception {
        host.signIn("ada", "Ada");
        host.server.approve("ada", Host.CLIENT, "profile", "email");
        host.server.expireAccessTokens();
        PalmAuthRequest request = host.request("profile email", "s2", true);

        provider.silentLogin(host.app, request.getAuthRequestId());
        Host.await(request::isDone);

        JSONObject token = new JSONObject(request.getResult().getString("token_info"));
        assertTrue(token.getString("access_token").startsWith("at_"));
        assertTrue(token.getString("refresh_token").startsWith("rt_"));
        assertEquals(7200, token.getLong("expires_in"));
        assertTrue(token.getString("open_id").startsWith("oid_"));
    }

    /**
     * Four failure causes share one host, each set up in turn before its own request.
     */
    @Test
    public void silentLoginErrors() throws Exception {
        // 40055 and a refresh token the server no longer knows
        host.signIn("ada", "Ada");
        host.server.approve("ada", Host.CLIENT, "profile");
        // A pair the server does not know makes both the call and its refresh fail, ending in
        // 40055.
        provider.setToken(host.app, "expired", "unknown");
        PalmAuthRequest expired = host.request("profile", "s", false);
        provider.silentLogin(host.app, expired.getAuthRequestId());
        Host.await(expired::isDone);
        assertEquals(40055, expired.getErrorCode());

        // the server's errorCode
        String[] tokens = host.signIn("ada", "Ada");
        // wallet was not approved for this client, so the server's own error code comes through as
        // 40101.
        PalmAuthRequest badScope = host.request("wallet", "s", false);
        provider.silentLogin(host.app, badScope.getAuthRequestId());
        Host.await(badScope::isDone);
        assertEquals(40101, badScope.getErrorCode());

        // an answer for another state than the request's
        Dispatcher server = host.server;
        // Wraps the mock dispatcher and rewrites every quoted s in its answers to forged, so the
        // returned state no longer matches the request's.
        host.server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest recorded) throws InterruptedException {
                MockResponse response = server.dispatch(recorded);
                return response.setBody(response.getBody().readUtf8().replace("\"s\"", "\"forged\""));
            }
        });
        PalmAuthRequest forged = host.request("profile", "s", false);
        provider.silentLogin(host.app, forged.getAuthRequestId());
        Host.await(forged::isDone);
        // A state mismatch ends with 40104 and this exact message.
        assertEquals(40104, forged.getErrorCode());
        assertEquals("state data error", forged.getErrorMessage());

        // no network
        ShadowConnectivityManager connectivity = org.robolectric.Shadows.shadowOf(
                (android.net.ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        // With no active network the error is set before silentLogin returns, hence no wait.
        connectivity.setDefaultNetworkActive(false);
        connectivity.clearAllNetworks();
        PalmAuthRequest offline = host.request("profile", "s", false);
        provider.silentLogin(host.app, offline.getAuthRequestId());
        assertEquals(40103, offline.getErrorCode());
    }

    /**
     * true signs out on this device only: token, account and timeout flag are cleared, two
     * broadcasts follow and the server sees no request.
     */
    @Test
    public void silentLogoutOfflineClearsTheSessionHere() throws Exception {
        host.signIn("ada", "Ada");
        prefs.edit().putBoolean("is_login_time_out", true).apply();

        provider.silentLogout(host.app, true);

        assertFalse(provider.isLogged(host.app));
        assertNull(store().getToken());
        assertNull(store().loadAccount());
        assertFalse(prefs.getBoolean("is_login_time_out", true));
        Host.await(() -> host.broadcasts.size() == 2);
        assertEquals(0, host.server.server.getRequestCount());
    }

    /**
     * The first logout meets the expired token, a refresh follows and the logout is sent again, as
     * the three recorded paths show in order.
     */
    @Test
    public void silentLogoutOnlineSignsOutOnTheServerRefreshingAnExpiredToken() throws Exception {
        host.signIn("ada", "Ada");
        host.server.expireAccessTokens();

        provider.silentLogout(host.app, false);
        Host.await(() -> !provider.isLogged(host.app));

        assertNull(store().getToken());
        assertEquals("/sdk/login/logout", host.server.server.takeRequest().getPath());
        assertEquals("/sdk/login/refresh-token", host.server.server.takeRequest().getPath());
        assertEquals("/sdk/login/logout", host.server.server.takeRequest().getPath());
        assertEquals("intent.action.ACCOUNT_CHANGED", host.broadcasts.get(host.broadcasts.size() - 1).getAction());
    }

    /**
     * Unknown tokens make logout and its refresh fail; the first broadcast comes from setToken,
     * the second reports the failure with 40055, and the session stays.
     */
    @Test
    public void silentLogoutFailureIsBroadcastAndKeepsTheSession() throws Exception {
        provider.setToken(host.app, "unknown", "unknown");

        provider.silentLogout(host.app, false);
        Host.await(() -> host.broadcasts.size() == 2);

        Intent failure = host.broadcasts.get(1);
        assertEquals("intent.action.SILENT_LOGOUT", failure.getAction());
        assertEquals(40055, failure.getIntExtra("error_code", 0));
        assertTrue(provider.isLogged(host.app));
    }
}
