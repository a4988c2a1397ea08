// Stand-in for the HAP secure store (hyperion.hap).
package hyperion.hap;

public interface IStoreManager {
    void saveString(String key, String value);

    String loadString(String key);
}
