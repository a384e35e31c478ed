/*
 * Stand-in for the JCore framework, which cannot be had here: only the working folder that holds
 * config/ is served, from the system property jcore.workingFolder or else the current directory.
 */
package com.hp.jcore.framework;

public class JCoreFramework {
    public static String getWorkingFolder() {
        return System.getProperty("jcore.workingFolder", System.getProperty("user.dir"));
    }
}
