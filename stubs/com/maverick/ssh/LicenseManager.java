/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh;

public class LicenseManager {
    /** The served library takes no licence, so there is nothing to add. */
    public static void addLicense(String license) {
    }
}
