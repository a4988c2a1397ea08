// Stand-in for the Palm ID account server (okhttp3 mockwebserver with a dispatcher), on loopback only.
// It computes each answer from what it is sent: it issues tokens, auth codes and open ids, checks what comes back,
// and answers each error the module handles. Errors are HTTP 400 with {code, message, errorExtend}; /oauth/* errors
// are {errorCode, error_description} or {code, message}; *-crypt bodies are AES/CBC under the key and IV they carry.
package palmid.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AccountServer extends Dispatcher {
    /** The scopes an app may ask for, with their titles; "profile" can't be refused. */
    public static final Map<String, String> SCOPES = Map.of("profile", "Your name and avatar",
            "phone", "Your phone number", "email", "Your email address");
    public static final int SMS_PER_PHONE = 3;
    public static final int SMS_PER_ADDRESS = 5;
    public static final int WRONG_CAPTCHAS = 3;
    public static final long CAPTCHA_BLOCK_MILLIS = 60_000;

    public final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, Set<String>> approvals = new HashMap<>();
    private final Map<String, Grant> pending = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> smsTickets = new HashMap<>();
    private final Map<String, Integer> smsCounts = new HashMap<>();
    /** Public keys uploaded, by device id. */
    public final Map<String, String> deviceKeys = new HashMap<>();
    private int wrongCaptchas;
    private long captchaBlockedUntil;
    private String lastCaptcha;

    public static class User {
        public String id;
        public String nickname;
        public String username;
        public String phone;
    }

    private static class Grant {
        User user;
        String clientId;
        String redirectUri;
        String state;
        List<String> scopes;
    }

    /** Starts on loopback; returns the address for the module's server setting. */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The sign-in service's part, which no code of the module calls: a user signs in and gets {access, refresh}. */
    public synchronized String[] signIn(String username, String nickname, String phone) {
        User user = users.get(username);
        if (user == null) {
            user = new User();
            user.id = "u" + token("").substring(0, 12);
            user.username = username;
            user.nickname = nickname;
            user.phone = phone;
            users.put(username, user);
        }
        return issueTokens(user);
    }

    /** The sign-in service's part: the user approved these scopes for the client earlier. */
    public synchronized void approve(String username, String clientId, String... scopes) {
        approvals.computeIfAbsent(users.get(username).id + "|" + clientId, k -> new HashSet<>()).addAll(List.of(scopes));
    }

    /** The server's clock passes the lifetime of every access token issued so far. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** The code the last captcha image shows. */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** The last SMS code sent to {@code phone}. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String body = request.getBody().readUtf8();
        try {
            switch (url.encodedPath()) {
                case "/oauth/authorize":
                    return authorize(request, url);
                case "/oauth/authorize_confirm":
                    return confirm(request, HttpUrl.get("http://form/?" + body));
                case "/client/token-crypt":
                    return token(json(body));
                case "/sdk/login/refresh-token":
                    return refresh(json(body));
                case "/sdk/login/logout":
                    return logout(request);
                case "/sdk/account/get-profile":
                case "/sdk/account/get-profile-crypt":
                    return profile(request, url, body);
                case "/sdk/config/apply-key":
                    return applyKey(json(body));
                case "/app/policy/get":
                    return policy(url);
                case "/sdk/captcha/get":
                    return captcha();
                case "/sdk/sms/send-code":
                    return sendCode(request, json(body));
                case "/sdk/sms/verify-code":
                    return verifyCode(json(body));
                default:
                    if (url.encodedPath().startsWith("/avatar/")) {
                        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(png(image("7"))));
                    }
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return error(400001, "bad request: " + e.getMessage());
        }
    }

    private MockResponse authorize(RecordedRequest request, HttpUrl url) {
        User user = bearer(request);
        if (user == null) {
            return error(40055, "access token expired");
        }
        String clientId = url.queryParameter("client_id");
        if (clientId == null || clientId.isEmpty() || request.getHeader("AppSign") == null) {
            return oauthError(40100, "invalid client");
        }
        if (!"code".equals(url.queryParameter("response_type"))) {
            return oauthError(40102, "unsupported response type");
        }
        Grant grant = new Grant();
        grant.user = user;
        grant.clientId = clientId;
        grant.redirectUri = url.queryParameter("redirect_uri");
        grant.state = url.queryParameter("state");
        grant.scopes = new ArrayList<>();
        for (String scope : String.valueOf(url.queryParameter("scope")).split("[ ,]+")) {
            if (!SCOPES.containsKey(scope)) {
                return oauthError(40101, "invalid scope " + scope);
            }
            grant.scopes.add(scope);
        }
        Set<String> approved = approvals.getOrDefault(user.id + "|" + clientId, Set.of());
        if (approved.containsAll(grant.scopes)) {
            return code(grant);
        }
        String requestId = token("ar_");
        pending.put(requestId, grant);
        List<Map<String, Object>> scopes = new ArrayList<>();
        for (String scope : grant.scopes) {
            if (!approved.contains(scope)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("scope", scope);
                item.put("title", SCOPES.get(scope));
                item.put("required", scope.equals("profile"));
                item.put("checked", false);
                scopes.add(item);
            }
        }
        return ok(Map.of("scopes", scopes, "authorization_request_id", requestId, "state", grant.state));
    }

    private MockResponse confirm(RecordedRequest request, HttpUrl form) {
        User user = bearer(request);
        if (user == null) {
            return error(40055, "access token expired");
        }
        Grant grant = pending.get(form.queryParameter("authorization_request_id"));
        if (grant == null || grant.user != user || !"true".equals(form.queryParameter("user_oauth_approval"))) {
            return oauthError(40104, "unknown authorization request");
        }
        Set<String> approved = approvals.computeIfAbsent(user.id + "|" + grant.clientId, k -> new HashSet<>());
        List<String> granted = new ArrayList<>();
        for (String scope : grant.scopes) {
            if ("true".equals(form.queryParameter("scope." + scope)) || approved.contains(scope)) {
                granted.add(scope);
            } else if (scope.equals("profile")) {
                return oauthError(40105, "the profile scope is required");
            }
        }
        pending.values().remove(grant);
        approved.addAll(granted);
        grant.scopes = granted;
        return code(grant);
    }

    private MockResponse code(Grant grant) {
        String code = token("ac_");
        codes.put(code, grant);
        return ok(Map.of("code", code, "state", grant.state, "open_id", openId(grant)));
    }

    private MockResponse token(JsonObject commReq) throws GeneralSecurityException {
        JsonObject req = decrypt(commReq);
        Grant grant = codes.remove(str(req, "code"));
        if (grant == null || !grant.clientId.equals(str(req, "clientId"))
                || !String.valueOf(grant.redirectUri).equals(str(req, "redirectUri"))
                || !"authorization_code".equals(str(req, "grantType"))) {
            return error(40108, "invalid auth code");
        }
        String[] tokens = issueTokens(grant.user);
        Map<String, Object> res = Map.of("accessToken", tokens[0], "refreshToken", tokens[1], "expiresIn", 7200,
                "openId", openId(grant));
        return encrypted(commReq, res);
    }

    private MockResponse refresh(JsonObject req) {
        User user = refreshTokens.remove(str(req, "refreshToken"));
        if (user == null) {
            return error(400006, "refresh token expired");
        }
        String[] tokens = issueTokens(user);
        return ok(Map.of("accessToken", tokens[0], "refreshToken", tokens[1]));
    }

    private MockResponse logout(RecordedRequest request) {
        User user = bearer(request);
        if (user == null) {
            return error(40055, "access token expired");
        }
        accessTokens.values().remove(user);
        refreshTokens.values().remove(user);
        return ok(Map.of("code", 0, "message", "signed out"));
    }

    private MockResponse profile(RecordedRequest request, HttpUrl url, String body) throws GeneralSecurityException {
        User user = bearer(request);
        if (user == null) {
            return error(40055, "access token expired");
        }
        Map<String, Object> account = new HashMap<>();
        account.put("xuanniaoId", user.id);
        account.put("username", user.username);
        if (user.nickname != null) {
            account.put("nickname", user.nickname);
        }
        account.put("avatarUrl", server.url("/avatar/" + user.id + ".png").toString());
        if (!url.encodedPath().endsWith("-crypt")) {
            return ok(account);
        }
        JsonObject commReq = new JsonObject();
        if (body.isEmpty()) {
            for (String name : List.of("data", "key", "iv")) {
                commReq.addProperty(name, url.queryParameter(name));
            }
        } else {
            commReq = json(body);
        }
        decrypt(commReq);
        return encrypted(commReq, account);
    }

    private MockResponse applyKey(JsonObject req) throws GeneralSecurityException {
        byte[] publicKey = Base64.getDecoder().decode(str(req, "publicKey1061"));
        if (!hex(MessageDigest.getInstance("SHA-256").digest(publicKey)).equals(str(req, "keyId"))
                || str(req, "deviceId").isEmpty()) {
            return error(400001, "the key id does not match the key");
        }
        deviceKeys.put(str(req, "deviceId"), str(req, "publicKey1061"));
        return ok(Map.of("code", 0, "message", "ok"));
    }

    private MockResponse policy(HttpUrl url) {
        String type = url.queryParameter("type");
        if (!"sdk".equals(type) && !"seltaLio".equals(type)) {
            return error(400001, "unknown policy type");
        }
        String base = server.url("/policy/" + type + "/" + url.queryParameter("language") + "/").toString();
        return ok(Map.of("usageUrl", base + "usage.html", "privacyUrl", base + "privacy.html"));
    }

    private MockResponse captcha() throws IOException {
        if (System.currentTimeMillis() < captchaBlockedUntil) {
            return error(400407, "too many wrong captchas", captchaBlockedUntil);
        }
        lastCaptcha = String.valueOf(1000 + random.nextInt(9000));
        String ticket = token("ct_");
        captchas.put(ticket, lastCaptcha);
        return ok(Map.of("captchaTicket", ticket, "captchaBase64", Base64.getEncoder().encodeToString(png(image(lastCaptcha)))));
    }

    private MockResponse sendCode(RecordedRequest request, JsonObject req) {
        String captcha = captchas.remove(str(req, "captchaTicket"));
        if (captcha == null || !captcha.equals(str(req, "captchaCode"))) {
            if (++wrongCaptchas >= WRONG_CAPTCHAS) {
                wrongCaptchas = 0;
                captchaBlockedUntil = System.currentTimeMillis() + CAPTCHA_BLOCK_MILLIS;
            }
            return error(400100, "wrong captcha");
        }
        String phone = str(req, "phone");
        if (users.values().stream().noneMatch(user -> phone.equals(user.phone))) {
            return error(400000, "no account uses this phone");
        }
        String address = request.getHeader("X-Forwarded-For") != null ? request.getHeader("X-Forwarded-For") : "loopback";
        if (smsCounts.getOrDefault(phone, 0) >= SMS_PER_PHONE) {
            return error(400408, "too many codes for this phone");
        }
        if (smsCounts.getOrDefault(address, 0) >= SMS_PER_ADDRESS) {
            return error(400409, "too many codes from this address");
        }
        smsCounts.merge(phone, 1, Integer::sum);
        smsCounts.merge(address, 1, Integer::sum);
        String ticket = token("st_");
        smsCodes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
        smsTickets.put(ticket, phone);
        return ok(Map.of("ticket", ticket));
    }

    private MockResponse verifyCode(JsonObject req) {
        String phone = str(req, "phone");
        if (!phone.equals(smsTickets.get(str(req, "ticket"))) || !str(req, "verificationCode").equals(smsCodes.get(phone))) {
            return error(400100, "wrong code");
        }
        smsTickets.remove(str(req, "ticket"));
        smsCodes.remove(phone);
        return ok(Map.of("phone", phone));
    }

    private String[] issueTokens(User user) {
        String access = token("at_");
        String refresh = token("rt_");
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return new String[]{access, refresh};
    }

    private User bearer(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? accessTokens.get(authorization.substring(7)) : null;
    }

    private String openId(Grant grant) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((grant.user.id + "|" + grant.clientId).getBytes(StandardCharsets.UTF_8));
            return "oid_" + hex(digest).substring(0, 24);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return prefix + hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static Cipher cipher(JsonObject commReq, int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(str(commReq, "key")), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(str(commReq, "iv"))));
        return cipher;
    }

    private static JsonObject decrypt(JsonObject commReq) throws GeneralSecurityException {
        byte[] plain = cipher(commReq, Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(str(commReq, "data")));
        return json(new String(plain, StandardCharsets.UTF_8));
    }

    private MockResponse encrypted(JsonObject commReq, Object res) throws GeneralSecurityException {
        byte[] data = cipher(commReq, Cipher.ENCRYPT_MODE).doFinal(gson.toJson(res).getBytes(StandardCharsets.UTF_8));
        return ok(Map.of("data", Base64.getEncoder().encodeToString(data)));
    }

    private MockResponse ok(Object res) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(res));
    }

    private MockResponse error(int code, String message) {
        return error(code, message, 0);
    }

    private MockResponse error(int code, String message, long endTime) {
        Map<String, Object> res = new HashMap<>();
        res.put("code", code);
        res.put("message", message);
        if (endTime > 0) {
            res.put("errorExtend", Map.of("endTime", endTime));
        }
        return ok(res).setResponseCode(400);
    }

    private MockResponse oauthError(int errorCode, String description) {
        return ok(Map.of("errorCode", errorCode, "error_description", description)).setResponseCode(400);
    }

    /** The digits drawn as seven-segment figures. */
    private static BufferedImage image(String digits) {
        int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int[][] bars = {{2, 0, 8, 2}, {10, 2, 2, 8}, {10, 12, 2, 8}, {2, 20, 8, 2}, {0, 12, 2, 8}, {0, 2, 2, 8}, {2, 10, 8, 2}};
        BufferedImage image = new BufferedImage(16 * digits.length() + 4, 26, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < digits.length(); i++) {
            int mask = segments[digits.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((mask & (1 << s)) != 0) {
                    g.fillRect(4 + 16 * i + bars[s][0], 2 + bars[s][1], bars[s][2], bars[s][3]);
                }
            }
        }
        g.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
