/*
 * Holds one shared config object whose namespace defaults to "seltalio".
 */
package seltalio.auth.flow;

public class AuthConfig {
    public static class ConfigHolder {
        public static AuthConfig instance = new AuthConfig();
    }

    public String namespace = "seltalio";
}
