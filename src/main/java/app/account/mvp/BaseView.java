/*
 * View contract for presenters that only need a Context.
 */
package app.account.mvp;

import android.content.Context;

public interface BaseView {
    Context getContext();
}
