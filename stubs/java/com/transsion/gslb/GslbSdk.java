// Stand-in for the GSLB load-balancing SDK (com.transsion.gslb): hands the URL back as it is.
package com.transsion.gslb;

public class GslbSdk {
    public static String getDomain(String url, boolean useCache) {
        return url;
    }
}
