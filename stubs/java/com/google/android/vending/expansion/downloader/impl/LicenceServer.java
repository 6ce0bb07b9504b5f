package com.google.android.vending.expansion.downloader.impl;

/**
 * Stand-in for the store's licence server. It always refuses: no key, setting or copy passes the
 * licence check here.
 */
final class LicenceServer {
    static boolean isLicensed(String packageName, String publicKey, byte[] salt) {
        return false;
    }
}
