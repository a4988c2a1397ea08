// Stand-in for the Palm ID SDK (com.transsion.palmsdk): a host's pending request; records its outcome.
package com.transsion.palmsdk.data;

import android.os.Bundle;

import com.transsion.palmsdk.PalmAuthParam;

public class PalmAuthRequest {
    private final String id;
    private final PalmAuthParam authParam;
    private volatile boolean done;
    private volatile Bundle result;
    private volatile int errorCode;
    private volatile String errorMessage;
    private volatile boolean cancelled;

    public PalmAuthRequest(String id, PalmAuthParam authParam) {
        this.id = id;
        this.authParam = authParam;
    }

    public PalmAuthParam getAuthParam() {
        return authParam;
    }

    public String getAuthRequestId() {
        return id;
    }

    public void setResult(Bundle bundle) {
        result = bundle;
        done = true;
    }

    public void setException(int code, String message) {
        errorCode = code;
        errorMessage = message;
        done = true;
    }

    public void onCancel() {
        cancelled = true;
        done = true;
    }

    // What the host reads back.
    public boolean isDone() {
        return done;
    }

    public Bundle getResult() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String toString() {
        if (cancelled) {
            return "cancelled";
        }
        if (result != null) {
            StringBuilder sb = new StringBuilder("result {");
            for (String key : result.keySet()) {
                sb.append(' ').append(key).append('=').append(result.get(key));
            }
            return sb.append(" }").toString();
        }
        return done ? "error " + errorCode + " " + errorMessage : "pending";
    }
}
