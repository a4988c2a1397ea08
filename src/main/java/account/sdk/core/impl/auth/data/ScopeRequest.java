package account.sdk.core.impl.auth.data;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The scopes an app asks for and the user has not yet approved. */
public class ScopeRequest {
    public final String authRequestId;
    public final List<ScopeItem> scopes;

    public ScopeRequest(String authRequestId, List<ScopeItem> scopes) {
        this.authRequestId = authRequestId;
        this.scopes = scopes;
    }

    /** The approved scopes (required or checked) as the form fields of the consent; empty when none. */
    public Map<String, Object> toApprovalMap() {
        Map<String, Object> approvals = new HashMap<>();
        for (ScopeItem item : scopes) {
            if (item.required || item.checked) {
                approvals.put("scope." + item.scope, true);
            }
        }
        return approvals;
    }

    public static class ScopeItem {
        public final String scope;
        public final String title;
        public final boolean required;
        public boolean checked;

        public ScopeItem(JSONObject json) {
            scope = json.optString("scope");
            title = json.optString("title");
            required = json.optBoolean("required");
            checked = json.optBoolean("checked");
        }
    }
}
