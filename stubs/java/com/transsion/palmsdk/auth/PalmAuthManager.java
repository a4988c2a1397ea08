// Stand-in for the Palm ID SDK (com.transsion.palmsdk): the registry of the host's pending requests.
package com.transsion.palmsdk.auth;

import android.content.Context;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PalmAuthManager {
    private static final PalmAuthManager INSTANCE = new PalmAuthManager();
    private final Map<String, PalmAuthRequest> requests = new ConcurrentHashMap<>();

    public static PalmAuthManager getInstance(Context context) {
        return INSTANCE;
    }

    /** The host's part: registers a request and gives it an id. */
    public PalmAuthRequest register(PalmAuthParam param) {
        PalmAuthRequest request = new PalmAuthRequest(UUID.randomUUID().toString(), param);
        requests.put(request.getAuthRequestId(), request);
        return request;
    }

    public PalmAuthRequest getAuthRequest(String id) {
        return id == null ? null : requests.get(id);
    }
}
