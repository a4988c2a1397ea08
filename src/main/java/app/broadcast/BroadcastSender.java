/*
 * Sends an in-process broadcast through LocalBroadcastManager, so only receivers registered there
 * in this app get it. The extras are optional.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastSender {
    public static void send(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
