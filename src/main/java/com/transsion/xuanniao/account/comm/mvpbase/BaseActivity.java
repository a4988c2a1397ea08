/*
 * Base activity with one reusable, non-cancelable loading dialog and a toast helper. Each helper
 * posts to the UI thread, so it can be called from network callbacks.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public class BaseActivity extends Activity {
    public ProgressDialog loadingDialog;

    public void showLoading(final String message) {
        runOnUiThread(() -> {
            // Calls that arrive after finish() show nothing.
            if (isFinishing()) {
                return;
            }
            // The dialog is created once and reused; later calls only change its message.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setCancelable(false);
            }
            loadingDialog.setMessage(message);
            loadingDialog.show();
        });
    }

    public void hideLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    public void showToast(final String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
