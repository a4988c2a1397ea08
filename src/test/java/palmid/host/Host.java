/*
 * Test fixture that starts the account server and publishes its address as the `palmid.server`
 * property. It sets both SDK mode fields to 1, fixes the device id, hands the application to
 * PalmID, installs an empty account store and records local broadcasts of three actions. Its
 * helpers sign a user in through the provider, fetch the profile into the store and register auth
 * requests. `await` idles the main looper until a condition holds. Each test builds one Host in
 * setup and calls `close` in teardown.
 */
package palmid.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.account.security.SecureAccountStore;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import palmid.server.AccountServer;
import tech.palm.lib.net.BaseModeApp;

/** The Palm ID SDK's part, as the tests and the example play it: the server, the context, requests, the provider. */
public class Host {
    public static final String CLIENT = "client-app";

    public final AccountServer server = new AccountServer();
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents in the order they arrive. The list is never cleared, so it covers this Host's whole
     * life.
     */
    public final List<Intent> broadcasts = new ArrayList<>();

    public Host() throws Exception {
        // Set before anything later in the test reads the address, so code built on this property
        // talks to this server.
        System.setProperty("palmid.server", server.start());
        BaseModeApp.MODE = 1;
        PalmConstants.SERVER_MODE = 1;
        // A fixed ANDROID_ID keeps device-based values the same from run to run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PalmID.init(app);
        // A new store for each Host, so `fetchAccount` waits on this test's account rather than
        // one left behind.
        SecureAccountStore.Holder.instance = new SecureAccountStore();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"intent.action.ACCOUNT_CHANGED", "intent.action.LOGIN_TIMEOUT", "intent.action.SILENT_LOGOUT"}) {
            filter.addAction(action);
        }
        // Broadcasts sent with LocalBroadcastManager's `sendBroadcast` are delivered through the
        // main looper. They reach the list only once the looper runs, for example inside `await`.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    public XNManager.AccountProvider provider() throws Exception {
        // The first call loads PalmInitialize, which registers the provider. Later calls return
        // the provider already registered.
        return XNManager.getInstance().getAccountProvider();
    }

    /** A user signs in with the sign-in service and the provider is handed the tokens. */
    public String[] signIn(String username, String nickname) throws Exception {
        // The phone is fixed, so every user signed in this way shares it. `tokens[0]` and
        // `tokens[1]` go in as the access token and the refresh token.
        String[] tokens = server.signIn(username, nickname, "234-8030000001");
        provider().setToken(app, tokens[0], tokens[1]);
        return tokens;
    }

    /** The provider fetches the signed-in user's profile into the account store. */
    public void fetchAccount() throws Exception {
        provider().getAccountInfo(app);
        await(() -> SecureAccountStore.Holder.instance.loadAccount() != null);
    }

    public PalmAuthRequest request(String scope, String state, boolean reqToken) {
        // The request gets a random id from the manager. The activities look the request up by
        // that id.
        return PalmAuthManager.getInstance(app).register(new PalmAuthParam(CLIENT, "app-sign", app.getPackageName(),
                "https://client.example/callback", scope, state, reqToken));
    }

    /** Runs the main looper until {@code condition} holds (ten seconds at most). */
    public static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not the looper's clock, so idling never moves it.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the main-looper tasks that are due. The short sleep then lets background
            // threads, such as network calls, make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle, so tasks queued by whatever made the condition true also run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() throws Exception {
        server.stop();
    }
}
