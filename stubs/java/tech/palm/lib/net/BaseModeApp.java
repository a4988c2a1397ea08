// Stand-in for the network library (tech.palm.lib.net): its server mode (2 = test server).
package tech.palm.lib.net;

public class BaseModeApp {
    public static int MODE = 1;
}
