// Stand-in for the Palm ID SDK (com.transsion.palmsdk): its server mode (2 = test server).
package com.transsion.palmsdk;

public class PalmConstants {
    public static int SERVER_MODE = 1;
}
