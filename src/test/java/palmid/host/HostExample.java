package palmid.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.auth.view.PalmPrevActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, and no more: run with {@code mvn -q test -Dtest=HostExample}. It prints the Bundle that each
 * request hands back to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // The server stand-in on loopback, the server setting pointed at it, the SDK handed the application context.
        Host host = new Host();
        // The SDK loads PalmInitialize, whose static block registers the provider.
        XNManager.AccountProvider provider = host.provider();
        // A user signed in with the sign-in service; the SDK hands the provider the tokens.
        String[] tokens = host.server.signIn("ada", "Ada", "234-8030000001");
        provider.setToken(host.app, tokens[0], tokens[1]);
        host.fetchAccount();

        // (b) The quick authorization screen for an app asking for the profile and the email address:
        // "Login now", then "agree" on the consent screen where the server asks for it.
        PalmAuthRequest screen = host.request("profile email", "state-b", false);
        PalmPrevActivity prev = Robolectric.buildActivity(PalmPrevActivity.class,
                new Intent(host.app, PalmPrevActivity.class).putExtra("auth_request", screen.getAuthRequestId())).setup().get();
        prev.findViewById(R.id.btnLoginNow).performClick();
        // Without an earlier approval the server asks for consent, and the screen is expected to
        // start the consent screen. With an approval, a code comes back at once.
        Host.await(() -> screen.isDone() || prev.isFinishing());
        Intent consent = shadowOf(prev).getNextStartedActivity();
        // Null when no consent screen was started.
        if (consent != null) {
            Robolectric.buildActivity(PalmAuthActivity2.class, consent).setup().get().findViewById(R.id.btn_agree).performClick();
        }
        Host.await(screen::isDone);
        System.out.println("(b) PalmPrevActivity, code for " + Host.CLIENT + ": " + screen);

        // (a) A silent login for the same app, now that its scopes are approved, wanting a token.
        PalmAuthRequest silent = host.request("profile", "state-a", true);
        provider.silentLogin(host.app, silent.getAuthRequestId());
        Host.await(silent::isDone);
        System.out.println("(a) silentLogin, token for " + Host.CLIENT + ": " + silent);
        host.close();
    }
}
