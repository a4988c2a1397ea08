/*
 * Handles a click by reporting a login error, code 49999 and message "switch account", to the
 * activity given at construction.
 */
package app.auth.callback;

import android.view.View;

import com.transsion.xuanniao.account.auth.view.PalmPrevActivity;

public class SwitchAccountClickListener implements View.OnClickListener {
    public final PalmPrevActivity activity;

    public SwitchAccountClickListener(PalmPrevActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The clicked view is ignored, so every click reports the same error.
        this.activity.onLoginError(49999, "switch account");
    }
}
