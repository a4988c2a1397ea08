/*
 * Wraps one private SharedPreferences file with a lazily opened editor that batches writes until
 * apply().
 */
package app.account.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsBase {
    public final SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public PrefsBase(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Opens the editor; the same one serves until {@link #apply()}. */
    public void edit() {
        // Repeated edit() calls reuse the pending editor, so several writes join one batch.
        if (editor == null) {
            editor = prefs.edit();
        }
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            // Clearing the editor lets the next edit() start a fresh batch; apply() with nothing
            // open does nothing.
            editor = null;
        }
    }
}
