// Stand-in for the widgets library's prompt dialog (com.transsion.widgetslib.dialog), over the platform AlertDialog.
package com.transsion.widgetslib.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class PromptDialog extends AlertDialog {
    public PromptDialog(Context context) {
        super(context);
    }
}
