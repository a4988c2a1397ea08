// Stand-in for the Athena analytics library (tech.palm.lib.athena): logs the events it is given.
package tech.palm.lib.athena;

import android.content.Context;
import android.util.Log;

public class AthenaImpl {
    private static final AthenaImpl INSTANCE = new AthenaImpl();

    public static AthenaImpl getInstance(Context context) {
        return INSTANCE;
    }

    public void agreementUpBtCl(String button, String agreementVersion, String privacyVersion) {
        Log.d("athena", "agreement_up_bt_cl " + button + " " + agreementVersion + " " + privacyVersion);
    }

    public void addHeadAccountId(String accountId) {
        Log.d("athena", "account id " + accountId);
    }
}
