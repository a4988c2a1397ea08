// Stand-in for the Palm ID SDK (com.transsion.palmsdk), the host program that loads this module.
package com.transsion.palmsdk;

import android.content.Context;

public class PalmID {
    private static Context context;

    /** The host's part: hands the module its application context. */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
