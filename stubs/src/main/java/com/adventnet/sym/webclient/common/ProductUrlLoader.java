/* Stand-in for the host's product settings loader (the host server is not available): product strings
 * used in mails, from system properties "product.<key>" with plain defaults. */
package com.adventnet.sym.webclient.common;

public class ProductUrlLoader {

    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        String value = System.getProperty("product." + key);
        if (value != null) {
            return value;
        }
        return "productname".equals(key) ? "Endpoint Management Server" : null;
    }
}
