// Stand-in for the HAP key store (hyperion.hap).
package hyperion.hap;

public interface ICryptoManager {
    void generateKey(String alias, int type);

    byte[] exportKey(String alias);
}
