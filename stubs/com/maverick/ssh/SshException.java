/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh;

public class SshException extends Exception {
    public SshException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
