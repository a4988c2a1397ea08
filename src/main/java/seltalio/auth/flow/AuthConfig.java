package seltalio.auth.flow;

import java.util.HashMap;

public class AuthConfig {
    public static class ConfigHolder {
        public static AuthConfig instance = new AuthConfig();
    }

    public String namespace = "seltalio";

    public AuthConfig() {
        new HashMap<>();
    }
}
