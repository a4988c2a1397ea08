/*
 * Close-button handler for the preview screen: it cancels the pending auth request, if there is
 * one, then finishes the activity.
 */
package app.auth.callback;

import android.view.View;

import com.transsion.xuanniao.account.auth.view.PalmPrevActivity;

public class CloseClickListener implements View.OnClickListener {
    public final PalmPrevActivity activity;

    public CloseClickListener(PalmPrevActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (this.activity.authRequest != null) {
            this.activity.authRequest.onCancel();
        }
        this.activity.finish();
    }
}
