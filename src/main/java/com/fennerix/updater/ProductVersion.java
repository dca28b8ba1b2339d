/*
 * Reports the JVM's os.arch property, such as "amd64", as the current architecture.
 */
package com.fennerix.updater;

public class ProductVersion {
    private ProductVersion() {
    }

    public static String getCurrentArch() {
        return System.getProperty("os.arch");
    }
}
