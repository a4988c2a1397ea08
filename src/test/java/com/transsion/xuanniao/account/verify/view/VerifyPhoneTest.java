/*
 * Robolectric tests of phone verification for a password reset. The SIM country is set to `ng`,
 * and the server has an account for `234-8030000001` that the app has not signed in to. `open`
 * starts the screen and waits until it holds a captcha ticket or is counting down. `requestCode`
 * fills the phone and captcha fields, asks for a code and waits for the loading dialog to close.
 * `newCaptcha` clicks the captcha image and waits for a new ticket. Expected messages come from
 * the screen's string resources, and the limits come from AccountServer's constants.
 */
package com.transsion.xuanniao.account.verify.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;

import java.time.Duration;
import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import palmid.host.Host;
import palmid.server.AccountServer;

/** Phone verification for a password reset, from the screen's start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyPhoneTest {
    /**
     * A national number. The server keys phones as dial code, a dash and this number, as in
     * `"234-" + PHONE`.
     */
    private static final String PHONE = "8030000001";
    private Host host;
    private VerifyPhoneActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The SIM country decides the dial code the screen shows: `ng` gives `+234`.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimCountryIso("ng");
        // The account is registered on the server only, not handed to the provider, so the app is
        // not signed in. The unknown-phone test depends on this.
        host.server.signIn("ada", "Ada", "234-" + PHONE);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void open() {
        activity = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        // A blocked screen starts counting instead of fetching a captcha, so either condition
        // means the screen is ready.
        Host.await(() -> activity.presenter.captchaTicket != null || activity.counting);
    }

    private void newCaptcha() {
        String old = activity.presenter.captchaTicket;
        activity.findViewById(R.id.ivCaptcha).performClick();
        // `Objects.equals` also covers a null old ticket, so the wait ends once any ticket
        // differs.
        Host.await(() -> !Objects.equals(old, activity.presenter.captchaTicket));
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
    }

    /** Asks for an SMS code with {@code captcha} (the one shown when null) and waits for the answer. */
    private void requestCode(String phone, String captcha) {
        type(R.id.etPhone, phone);
        // A null captcha types the server's last issued answer, which is the correct one.
        type(R.id.etCaptcha, captcha != null ? captcha : host.server.lastCaptcha());
        activity.findViewById(R.id.btnGetCode).performClick();
        Host.await(() -> !activity.loadingDialog.isShowing());
    }

    @Test
    public void verifiesThePhoneAndClosesWithOk() {
        open();
        assertEquals("+234", ((TextView) activity.findViewById(R.id.tvDialCode)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.ivCaptcha)).getDrawable());

        requestCode(PHONE, null);
        assertEquals(activity.getString(R.string.xn_code_sent), message());
        // The server's code for this phone, so verification succeeds.
        type(R.id.etCode, host.server.smsCode("234-" + PHONE));
        activity.findViewById(R.id.btnVerify).performClick();
        Host.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongCaptchasAskANewOneThenBlockItWithACountdown() {
        open();
        // Each round sends the wrong captcha `0` and must show the captcha error. It then waits
        // for a new ticket, or on the last round for the countdown.
        for (int i = 0; i < AccountServer.WRONG_CAPTCHAS; i++) {
            String old = activity.presenter.captchaTicket;
            requestCode(PHONE, "0");
            assertEquals(activity.getString(R.string.xn_captcha_error), message());
            Host.await(() -> !Objects.equals(old, activity.presenter.captchaTicket) || activity.counting);
        }
        assertTrue(activity.counting);
        // The block's end time, in epoch milliseconds, is stored in AccountPrefs. It must lie in
        // the future.
        long blockedUntil = activity.getSharedPreferences("AccountPrefs", 0).getLong("key_captcha_limit_reset_pwd", 0);
        assertTrue(blockedUntil > System.currentTimeMillis());
        activity.findViewById(R.id.ivCaptcha).performClick();
        // The count is taken after the captcha click. A click during the countdown that fetched a
        // captcha would raise the total above 3 * 2 + 1.
        assertEquals(3 * 2 + 1, host.server.server.getRequestCount());

        activity.finish();
        // A new screen must start counting again from the stored end time, not from the old
        // activity's state.
        open();
        assertTrue(activity.counting);
        // Advancing the paused main looper by the block length runs the countdown to its end. The
        // countdown text is then cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AccountServer.CAPTCHA_BLOCK_MILLIS));
        assertEquals(false, activity.counting);
        assertEquals("", ((TextView) activity.findViewById(R.id.tvCountdown)).getText().toString());
    }

    @Test
    public void unknownPhoneIsAPhoneErrorOrANoticeForASignedInUser() throws Exception {
        open();
        String old = activity.presenter.captchaTicket;
        requestCode("8039999999", null);
        // Not signed in, a phone the server does not know shows the inline phone error.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvPhoneError).getVisibility());

        host.signIn("ada", "Ada");
        // After the sign-in the screen gets a new ticket. The test waits for it, so the next
        // request uses a fresh captcha and now gets the account notice.
        Host.await(() -> !Objects.equals(old, activity.presenter.captchaTicket));
        requestCode("8039999999", null);
        assertEquals(activity.getString(R.string.xn_account_notice), message());
    }

    @Test
    public void smsLimitsPerPhoneThenPerAddress() {
        // A second registered phone, so sends can go on after the first phone reaches its limit
        // and count toward the shared address limit.
        host.server.signIn("bob", "Bob", "234-8030000002");
        open();
        for (int i = 0; i < AccountServer.SMS_PER_PHONE; i++) {
            requestCode(PHONE, null);
            assertEquals(activity.getString(R.string.xn_code_sent), message());
            newCaptcha();
        }
        requestCode(PHONE, null);
        assertEquals(activity.getString(R.string.xn_sms_limit), message());

        // These rounds bring the sends that succeed up to SMS_PER_ADDRESS. Each one first
        // refreshes the captcha, because the request rejected at the phone limit left the old
        // captcha in place.
        for (int i = AccountServer.SMS_PER_PHONE; i < AccountServer.SMS_PER_ADDRESS; i++) {
            newCaptcha();
            requestCode("8030000002", null);
            assertEquals(activity.getString(R.string.xn_code_sent), message());
        }
        newCaptcha();
        requestCode("8030000002", null);
        assertEquals(activity.getString(R.string.xn_ip_sms_limit), message());
    }

    @Test
    public void wrongSmsCodeIsShown() {
        open();
        requestCode(PHONE, null);
        // A code that does not match the server's code shows the code error and leaves the screen
        // open.
        type(R.id.etCode, "000000");
        activity.findViewById(R.id.btnVerify).performClick();
        Host.await(() -> !activity.loadingDialog.isShowing());

        assertEquals(activity.getString(R.string.xn_code_error), message());
        assertTrue(!activity.isFinishing());
    }
}
