/*
 * Stand-in for JCore's tracer: writes each trace line to standard output.
 */
package com.hp.jcore.logger;

public class Tracer {
    public void trace(int severity, String content) {
        System.out.println("[" + severity + "] " + content);
    }
}
