/*
 * Starts the authorization screens under Robolectric with native graphics, backed by a mock server
 * reached through a test host, then clicks their buttons and checks what the pending request
 * receives: an auth code, a token, an error code or a cancellation. Each test gets a new host;
 * open builds a screen with the request id and an optional scopes extra, and started takes the
 * next launch a screen made and checks its class. The quick screen, the direct auth screen and the
 * consent screen are covered, including expired access tokens, unknown refresh tokens, a stored
 * account without its id and failing or altered server answers.
 */
package com.transsion.xuanniao.account.auth.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.account.security.SecureAccountStore;

import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import palmid.host.Host;

/** The authorization screens, started as the SDK starts them: with the id of a request it registered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthScreensTest {
    /**
     * New for each test; holds the app, the mock server and the recorded broadcasts.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * setup() runs the screen through resume, so a screen that redirects while opening is already
     * finishing when returned; scopes is added only when not null, and an empty string still
     * counts as given.
     */
    private <T extends Activity> T open(Class<T> screen, PalmAuthRequest request, String scopes) {
        Intent intent = new Intent(host.app, screen).putExtra("auth_request", request.getAuthRequestId());
        return Robolectric.buildActivity(screen, scopes == null ? intent : intent.putExtra("scopes", scopes)).setup().get();
    }

    /**
     * Signing in alone leaves no account in the store; fetchAccount adds it, which the quick
     * screen needs to show the nickname.
     */
    private void signedInWithAccount() throws Exception {
        host.signIn("ada", "Ada");
        host.fetchAccount();
    }

    /**
     * Waits for the request to finish before reading its result; token_info is itself a JSON
     * string.
     */
    private static JSONObject tokenInfo(PalmAuthRequest request) throws Exception {
        Host.await(request::isDone);
        return new JSONObject(request.getResult().getString("token_info"));
    }

    /**
     * Each call consumes the next started intent, so two calls read two launches in order; it
     * fails when the class differs.
     */
    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * With the scope approved, login now hands back the code and user info, then closes the
     * screen.
     */
    @Test
    public void prevScreenShowsTheAccountAndLoginNowHandsBackTheCode() throws Exception {
        signedInWithAccount();
        host.server.approve("ada", Host.CLIENT, "profile");
        PalmAuthRequest request = host.request("profile", "st", false);

        PalmPrevActivity activity = open(PalmPrevActivity.class, request, null);
        assertEquals("Ada", ((TextView) activity.findViewById(R.id.nickName)).getText().toString());
        activity.findViewById(R.id.btnLoginNow).performClick();

        assertTrue(tokenInfo(request).getString("auth_code").startsWith("ac_"));
        assertEquals("Ada", new JSONObject(request.getResult().getString("user_info")).getString("nickName"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Signed out, the quick screen starts sign-in with isFinish true, the caller's package as
     * source and the request id, then finishes; signed in without a stored account it starts the
     * auth screen instead.
     */
    @Test
    public void prevScreenRedirectsWithoutAnAccountOrASignIn() throws Exception {
        PalmAuthRequest request = host.request("profile", "st", false);
        PalmPrevActivity signedOut = open(PalmPrevActivity.class, request, null);
        Intent login = started(signedOut, LoginActivity.class);
        assertTrue(login.getBooleanExtra("isFinish", false));
        assertEquals(host.app.getPackageName(), login.getStringExtra("source"));
        assertEquals(request.getAuthRequestId(), login.getStringExtra("auth_request"));
        assertTrue(signedOut.isFinishing());
        // The sign-in screen must open from the intent the quick screen built.
        Robolectric.buildActivity(LoginActivity.class, login).setup();

        host.signIn("ada", "Ada");
        PalmPrevActivity noAccount = open(PalmPrevActivity.class, request, null);
        assertEquals(request.getAuthRequestId(), started(noAccount, PalmAuthActivity.class).getStringExtra("auth_request"));
        assertTrue(noAccount.isFinishing());
    }

    /**
     * The stored nickname is blanked so the profile refresh must restore it, and the avatar is
     * cached under the pictures directory by the last segment of its URL.
     */
    @Test
    public void prevScreenRefreshesTheProfileAndCachesTheAvatar() throws Exception {
        // Marks external storage mounted, where the avatar cache path below lives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signedInWithAccount();
        AccountRes stale = SecureAccountStore.Holder.instance.loadAccount();
        stale.nickname = "";
        SecureAccountStore.Holder.instance.saveAccount(stale);
        PalmAuthRequest request = host.request("profile", "st", false);

        PalmPrevActivity activity = open(PalmPrevActivity.class, request, null);
        TextView nickName = activity.findViewById(R.id.nickName);
        Host.await(() -> nickName.getText().toString().equals("Ada"));
        assertEquals("Ada", SecureAccountStore.Holder.instance.loadAccount().nickname);
        File cached = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "OriPicture/avatar/"
                + stale.avatarUrl.substring(stale.avatarUrl.lastIndexOf("/") + 1));
        Host.await(() -> cached.length() > 0);
        // Drains recorded requests until none arrives within 300 ms, so the second opening's
        // requests are read alone.
        while (host.server.server.takeRequest(300, TimeUnit.MILLISECONDS) != null) {
            // until the first opening's downloads are over
        }

        // A second opening shows the cached avatar at once and fetches only the profile; no avatar
        // download follows within 300 ms.
        PalmPrevActivity again = open(PalmPrevActivity.class, host.request("profile", "st2", false), null);
        assertTrue(((ImageView) again.findViewById(R.id.portrait)).getDrawable() instanceof BitmapDrawable);
        assertEquals("/sdk/account/get-profile-crypt", host.server.server.takeRequest(10, TimeUnit.SECONDS).getRequestUrl().encodedPath());
        assertNull(host.server.server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    /** Waits for the profile refresh and the avatar loads that opening the quick screen starts. */
    private void settle() {
        // Tests change tokens only after this, so the opening's own requests do not meet the
        // expired or unknown tokens.
        Host.await(() -> host.server.server.getRequestCount() == 4);
    }

    /**
     * The code exchange meets an expired token; the screen refreshes it and retries, which its
     * retried flag records.
     */
    @Test
    public void prevScreenExchangesTheCodeWhenTheAppWantsATokenAfterRefreshingAnExpiredOne() throws Exception {
        signedInWithAccount();
        host.server.approve("ada", Host.CLIENT, "profile");
        PalmAuthRequest request = host.request("profile", "st", true);
        PalmPrevActivity activity = open(PalmPrevActivity.class, request, null);
        settle();
        host.server.expireAccessTokens();

        activity.findViewById(R.id.btnLoginNow).performClick();

        JSONObject token = tokenInfo(request);
        assertTrue(token.getString("access_token").startsWith("at_"));
        assertTrue(token.getString("open_id").startsWith("oid_"));
        assertTrue(activity.retried);
    }

    /**
     * An unknown refresh token on login now marks the session timed out with a timestamp, signs
     * out, drops the account, broadcasts LOGIN_TIMEOUT and starts sign-in.
     */
    @Test
    public void prevScreenLoginTimesOutWhenTheRefreshTokenIsUnknown() throws Exception {
        signedInWithAccount();
        PalmAuthRequest request = host.request("profile", "st", false);
        PalmPrevActivity activity = open(PalmPrevActivity.class, request, null);
        settle();
        // The valid pair is replaced after settle, so only the click meets the unknown tokens.
        host.provider().setToken(host.app, "unknown", "unknown");

        activity.findViewById(R.id.btnLoginNow).performClick();
        Host.await(activity::isFinishing);

        SharedPreferences prefs = host.app.getSharedPreferences("AccountPrefs", 0);
        assertTrue(prefs.getBoolean("is_login_time_out", false));
        assertTrue(prefs.getLong("login_time_out", 0) > 0);
        assertFalse(prefs.getBoolean("is_logged_in", true));
        assertNull(SecureAccountStore.Holder.instance.loadAccount());
        Host.await(() -> "intent.action.LOGIN_TIMEOUT".equals(host.broadcasts.get(host.broadcasts.size() - 1).getAction()));
        started(activity, LoginActivity.class);
        // The request stays pending for the sign-in instead of failing.
        assertFalse(request.isDone());
    }

    /**
     * Switch account ends with 49999, close and back cancel, and an unapproved scope passes the
     * server's 40101 through.
     */
    @Test
    public void prevScreenButtonsAndErrors() throws Exception {
        signedInWithAccount();
        PalmAuthRequest switched = host.request("profile", "st", false);
        open(PalmPrevActivity.class, switched, null).findViewById(R.id.tvSwitchAcc).performClick();
        assertEquals(49999, switched.getErrorCode());

        PalmAuthRequest closed = host.request("profile", "st", false);
        open(PalmPrevActivity.class, closed, null).findViewById(R.id.btnClose).performClick();
        assertTrue(closed.isCancelled());

        PalmAuthRequest back = host.request("profile", "st", false);
        open(PalmPrevActivity.class, back, null).onBackPressed();
        assertTrue(back.isCancelled());

        PalmAuthRequest badScope = host.request("wallet", "st", false);
        open(PalmPrevActivity.class, badScope, null).findViewById(R.id.btnLoginNow).performClick();
        Host.await(badScope::isDone);
        assertEquals(40101, badScope.getErrorCode());

        // the token refresh after a 40055 meets a server error
        Dispatcher server = host.server;
        // Answers each token refresh with HTTP 500 while every other path is served as usual.
        host.server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest recorded) throws InterruptedException {
                return recorded.getPath().equals("/sdk/login/refresh-token") ? new MockResponse().setResponseCode(500) : server.dispatch(recorded);
            }
        });
        host.server.expireAccessTokens();
        PalmAuthRequest refreshFails = host.request("profile", "st", false);
        open(PalmPrevActivity.class, refreshFails, null).findViewById(R.id.btnLoginNow).performClick();
        Host.await(refreshFails::isDone);
        // A failed refresh after a 40055 ends with 40104.
        assertEquals(40104, refreshFails.getErrorCode());
    }

    /**
     * A stored account without its id fails all three token paths with 40104: the consent screen,
     * the direct auth screen and the quick screen.
     */
    @Test
    public void tokenResultsFailWhenTheStoredAccountLacksItsId() throws Exception {
        signedInWithAccount();
        PalmAuthRequest prev = host.request("profile", "st", true);
        PalmPrevActivity prevScreen = open(PalmPrevActivity.class, prev, null);
        // The opening's requests finish before the stored account loses its id.
        settle();
        AccountRes account = SecureAccountStore.Holder.instance.loadAccount();
        account.xuanniaoId = null;
        SecureAccountStore.Holder.instance.saveAccount(account);

        PalmAuthRequest consent = host.request("profile", "st", true);
        consentScreen(consent).findViewById(R.id.btn_agree).performClick();
        Host.await(consent::isDone);
        PalmAuthRequest direct = host.request("profile", "st", true);
        open(PalmAuthActivity.class, direct, null);
        prevScreen.findViewById(R.id.btnLoginNow).performClick();

        for (PalmAuthRequest request : new PalmAuthRequest[]{consent, direct, prev}) {
            Host.await(request::isDone);
            assertEquals(40104, request.getErrorCode());
        }
    }

    /**
     * The quick screen hands unapproved scopes to the consent screen; there profile is required,
     * so it shows checked and disabled, while email starts unchecked and is ticked by the user.
     */
    @Test
    public void prevScreenHandsScopesToTheConsentScreenWhichApprovesThem() throws Exception {
        signedInWithAccount();
        PalmAuthRequest request = host.request("profile email phone", "st", false);
        PalmPrevActivity prev = open(PalmPrevActivity.class, request, null);
        prev.findViewById(R.id.btnLoginNow).performClick();
        Host.await(prev::isFinishing);
        // The consent screen is started by the quick screen, not opened directly.
        Intent consent = started(prev, PalmAuthActivity2.class);

        PalmAuthActivity2 activity = Robolectric.buildActivity(PalmAuthActivity2.class, consent).setup().get();
        assertEquals("Ada", ((TextView) activity.findViewById(R.id.nickName)).getText().toString());
        // The tips line formats its string resource with the app's label.
        assertEquals(activity.getString(R.string.sdk_text_auth_tips, "Palm ID"),
                ((TextView) activity.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals(activity.getString(R.string.sdk_text_actionbar),
                ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        ListView list = activity.findViewById(R.id.listView);
        CheckBox profile = list.getAdapter().getView(0, null, list).findViewById(R.id.cbChecked);
        assertTrue(profile.isChecked() && !profile.isEnabled());
        View emailRow = list.getAdapter().getView(1, null, list);
        CheckBox email = emailRow.findViewById(R.id.cbChecked);
        assertFalse(email.isChecked());
        email.setChecked(true);
        // Rebinds the same row view to phone; the later silent login for profile and email checks
        // that email's tick survived.
        list.getAdapter().getView(2, emailRow, list); // the row scrolls away and is reused for the phone scope

        activity.findViewById(R.id.btn_agree).performClick();

        // The silent login needs no consent only if email was approved along with profile.
        assertTrue(tokenInfo(request).getString("auth_code").startsWith("ac_"));
        PalmAuthRequest again = host.request("profile email", "st2", false);
        host.provider().silentLogin(host.app, again.getAuthRequestId());
        assertTrue(tokenInfo(again).getString("auth_code").startsWith("ac_"));
    }

    /**
     * Opening the direct auth screen for an unapproved scope launches the consent screen and
     * finishes; this builds that launched screen.
     */
    private PalmAuthActivity2 consentScreen(PalmAuthRequest request) throws Exception {
        PalmAuthActivity first = open(PalmAuthActivity.class, request, null);
        Host.await(first::isFinishing);
        return Robolectric.buildActivity(PalmAuthActivity2.class, started(first, PalmAuthActivity2.class)).setup().get();
    }

    /**
     * Consent with a token wanted returns a refresh token; once approved, the direct screen
     * returns a code or a token at once, and signed out it starts sign-in.
     */
    @Test
    public void authScreenAsksForConsentThenHandsBackTheCodeAtOnceOrExchangesIt() throws Exception {
        signedInWithAccount();
        PalmAuthRequest consent = host.request("profile", "st", true);
        consentScreen(consent).findViewById(R.id.btn_agree).performClick();
        assertTrue(tokenInfo(consent).getString("refresh_token").startsWith("rt_"));

        PalmAuthRequest code = host.request("profile", "st", false);
        open(PalmAuthActivity.class, code, null);
        assertTrue(tokenInfo(code).getString("auth_code").startsWith("ac_"));
        assertEquals("ada", new JSONObject(code.getResult().getString("user_info")).getString("userName"));

        PalmAuthRequest token = host.request("profile", "st", true);
        open(PalmAuthActivity.class, token, null);
        assertTrue(tokenInfo(token).getString("access_token").startsWith("at_"));

        PalmAuthRequest signedOut = host.request("profile", "st", false);
        // A local sign-out just before opening makes the direct screen start sign-in.
        host.provider().silentLogout(host.app, true);
        started(open(PalmAuthActivity.class, signedOut, null), LoginActivity.class);
    }

    /**
     * The token expires after the consent screen opens: approve meets it, refreshes and submits
     * again, which reauthorized records.
     */
    @Test
    public void consentScreenSubmitsAgainAfterRefreshingAnExpiredToken() throws Exception {
        signedInWithAccount();
        PalmAuthRequest request = host.request("profile phone", "st", false);
        PalmAuthActivity2 activity = consentScreen(request);
        host.server.expireAccessTokens();

        activity.findViewById(R.id.btn_agree).performClick();

        assertTrue(tokenInfo(request).getString("auth_code").startsWith("ac_"));
        assertTrue(activity.reauthorized);
    }

    /**
     * Reject, back and home cancel; approving with nothing approved cancels; an empty scopes extra
     * closes the screen without completing the request.
     */
    @Test
    public void consentScreenCancels() throws Exception {
        signedInWithAccount();
        PalmAuthRequest rejected = host.request("profile", "st", false);
        consentScreen(rejected).findViewById(R.id.btn_reject).performClick();
        assertTrue(rejected.isCancelled());

        PalmAuthRequest back = host.request("profile", "st", false);
        consentScreen(back).onBackPressed();
        assertTrue(back.isCancelled());

        PalmAuthRequest home = host.request("profile", "st", false);
        PalmAuthActivity2 homeScreen = consentScreen(home);
        homeScreen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(home.isCancelled() && homeScreen.isFinishing());

        // email alone is neither required nor checked, so approving leaves nothing approved and
        // the request is cancelled.
        PalmAuthRequest none = host.request("email", "st", false);
        consentScreen(none).findViewById(R.id.btn_agree).performClick();
        assertTrue(none.isCancelled());

        PalmAuthRequest empty = host.request("profile", "st", false);
        // An empty scopes extra makes the screen finish during setup and leaves the request
        // pending.
        assertTrue(open(PalmAuthActivity2.class, empty, "").isFinishing());
        assertFalse(empty.isDone());
    }
}
