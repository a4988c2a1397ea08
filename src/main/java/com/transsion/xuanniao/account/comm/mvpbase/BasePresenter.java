/*
 * Keeps its view in a public field; attached means only non-null.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

public class BasePresenter<V> {
    public V view;

    public boolean isViewAttached() {
        return view != null;
    }
}
