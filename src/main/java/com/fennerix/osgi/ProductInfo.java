package com.fennerix.osgi;

/**
 * Product variant, version and build revision, from system properties.
 */
public class ProductInfo {
    private ProductInfo() {
    }

    /**
     * Each getter gives null when its property is not set.
     */
    public static String getVariant() {
        return System.getProperty("product.variant");
    }

    public static String getVersion() {
        return System.getProperty("product.version");
    }

    public static String getBuildRevision() {
        return System.getProperty("product.buildRevision");
    }
}
