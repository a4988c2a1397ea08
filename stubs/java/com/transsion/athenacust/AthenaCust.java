// Stand-in for the Athena analytics SDK (com.transsion.athenacust): logs the event it is given.
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

public class AthenaCust {
    private final String event;
    private final int tid;
    private Bundle params;

    public AthenaCust(String event, int tid) {
        this.event = event;
        this.tid = tid;
    }

    public AthenaCust trackCommon(Bundle params, Bundle extra) {
        this.params = params;
        return this;
    }

    public void submit() {
        Log.d("athena", tid + " " + event + " " + params);
    }
}
