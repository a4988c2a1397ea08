/*
 * Robolectric tests that start the agreement, help, privacy and web view screens and check what
 * each one opens next, with the screen's own looper and a fresh Host for each test. `page` waits
 * for the next started activity, consumes it and checks that it targets WebViewActivity. The tests
 * then compare its title resource and URL with `policyUrl`, which is built from the server address
 * that Host publishes. Where the server is involved, the tests read the server's recorded requests
 * in order to check the paths, query parameters and request count.
 */
package com.transsion.xuanniao.account.help.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.center.view.UserCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import palmid.host.Host;

/** The agreement, policy and privacy screens, started as the host starts them, against /app/policy/get. */
@RunWith(RobolectricTestRunner.class)
public class PolicyScreensTest {
    /**
     * A new Host for each test, so the server's recorded requests and its request count start from
     * zero in every test.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The constructor starts the server and sets the `palmid.server` property that `policyUrl`
        // reads, so `policyUrl` gives a usable address only after this line.
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** The page that the screen opened next, once it is opened: its title resource and URL. */
    private static Intent page(Activity activity) {
        // Opening the page can come after an asynchronous step, so the test idles the main looper
        // until a start is recorded. `peek` leaves the intent in place, and `get` then takes it
        // off, so the next call to `page` sees the next start.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String policyUrl(String page) {
        return System.getProperty("palmid.server") + "/policy/sdk/en/" + page + ".html";
    }

    @Test
    public void webViewShowsTheTitleAndLoadsThePage() {
        // The title goes in as a resource id (an int) and the URL as a string, the same extras
        // that `page` reads back.
        Intent intent = new Intent(host.app, WebViewActivity.class)
                .putExtra("title", R.string.xn_privacy_policy).putExtra("url", "http://localhost/privacy.html");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        assertEquals("Privacy Policy", activity.getTitle().toString());
        // The shadow web view only records the URL it was asked to load, so nothing is fetched.
        assertEquals("http://localhost/privacy.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void userCenterAgreementOpensEachPolicyAndDenySignsOutOnTheServer() throws Exception {
        host.signIn("ada", "Ada");
        UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // The agreement dialog that the user center shows on start is the latest dialog. The cast
        // fails if that dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // Spans come back in text order, so index 0 is the user agreement link and index 1 is the
        // privacy link, as the asserts below expect.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);

        links[0].onClick(message);
        Intent usage = page(activity);
        assertEquals(R.string.xn_user_agreement, usage.getIntExtra("title", 0));
        assertEquals(policyUrl("usage"), usage.getStringExtra("url"));
        links[1].onClick(message);
        Intent privacy = page(activity);
        assertEquals(R.string.xn_privacy_policy, privacy.getIntExtra("title", 0));
        assertEquals(policyUrl("privacy"), privacy.getStringExtra("url"));

        // The negative button declines. The test then expects the activity to finish, the local
        // flag to clear and a logout request to reach the server.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.await(activity::isFinishing);
        // With a default of true, the wait ends only once `is_logged_in` has been stored as false,
        // not while the key is absent.
        Host.await(() -> !host.app.getSharedPreferences("AccountPrefs", 0).getBoolean("is_logged_in", true));
        // The logout is expected as the third recorded request, and the two before it are taken
        // without checks. `takeRequest` waits for a request, so each of these lines needs one to
        // arrive.
        host.server.server.takeRequest();
        host.server.server.takeRequest();
        assertEquals("/sdk/login/logout", host.server.server.takeRequest().getPath());
    }

    @Test
    public void userCenterAgreeClosesTheDialogAndForcedLogoutStaysLocal() throws Exception {
        host.signIn("ada", "Ada");
        UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The asserts run with no wait, so a forced logout must finish the activity and clear the
        // flag before it returns. A count of zero means nothing in this test reached the server:
        // not the sign-in, the screen's start, the agree click or this logout.
        activity.presenter.logout(true);
        assertTrue(activity.isFinishing());
        assertFalse(host.app.getSharedPreferences("AccountPrefs", 0).getBoolean("is_logged_in", true));
        assertEquals(0, host.server.server.getRequestCount());
    }

    @Test
    public void helpCenterShowsTheFetchedPolicyAndKeepsIt() throws Exception {
        HelpCenterActivity activity = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        // The clicks below read the presenter's fetched policy, so the test waits for the fetch to
        // arrive first.
        Host.await(() -> activity.presenter.policy != null);

        activity.findViewById(R.id.privacyPolicy).performClick();
        assertEquals(policyUrl("privacy"), page(activity).getStringExtra("url"));
        // A second fetch followed by a click must still reuse the kept policy: one recorded
        // request in total proves the fetch went out only once.
        activity.presenter.fetchPolicy();
        activity.findViewById(R.id.userAgreement).performClick();
        assertEquals(policyUrl("usage"), page(activity).getStringExtra("url"));

        okhttp3.HttpUrl url = host.server.server.takeRequest().getRequestUrl();
        assertEquals("sdk", url.queryParameter("type"));
        assertEquals("en", url.queryParameter("language"));
        assertEquals(1, host.server.server.getRequestCount());
    }

    @Test
    public void privacyCenterOpensThePageOfEachEntry() {
        PrivacyCenterActivity activity = Robolectric.buildActivity(PrivacyCenterActivity.class).setup().get();

        activity.findViewById(R.id.userAgreement).performClick();
        Intent usage = page(activity);
        assertEquals(R.string.xn_user_agreement, usage.getIntExtra("title", 0));
        assertEquals(policyUrl("usage"), usage.getStringExtra("url"));

        activity.findViewById(R.id.privacyPolicy).performClick();
        Intent privacy = page(activity);
        assertEquals(R.string.xn_privacy_policy, privacy.getIntExtra("title", 0));
        assertEquals(policyUrl("privacy"), privacy.getStringExtra("url"));
    }
}
