/*
 * Click handler that starts an authorization-code request on the preview activity each time the
 * bound view is tapped.
 */
package app.auth.callback;

import android.view.View;

import com.transsion.xuanniao.account.auth.view.PalmPrevActivity;

public class PrevBackClickListener implements View.OnClickListener {
    public final PalmPrevActivity activity;

    public PrevBackClickListener(PalmPrevActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        // 请求授权
        this.activity.requestAuthCode();
    }
}
