package app.auth.presenter;

import app.account.mvp.BaseView;

public interface LoginView extends BaseView {

    /**
     * token 刷新成功
     */
    void onTokenRefreshed();

    /**
     * palmid登录错误
     *
     * @param code
     * @param msg
     */
    void onLoginError(int code, String msg);

    /**
     * token过期 退出登录
     */
    void onLoginTimeout();

}
