/*
 * Action strings for the account-changed and login-timeout broadcasts.
 */
package app.broadcast;

public class BroadcastAction {
    public static final String ACCOUNT_CHANGED = "intent.action.ACCOUNT_CHANGED";
    public static final String LOGIN_TIMEOUT = "intent.action.LOGIN_TIMEOUT";
}
