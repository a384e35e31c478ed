/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh;

import com.sshtools.ssh.SshAuthentication;

public interface SshClient {
    boolean isAuthenticated();

    /** 1 when the authentication is complete. */
    int authenticate(SshAuthentication auth) throws SshException;

    SshSession openSessionChannel() throws SshException, ChannelOpenException;

    void disconnect();
}
