/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh1;

import com.maverick.ssh.SshClient;

/** An SSH1 client; the served library speaks SSH2 only, so nothing creates one. */
public interface Ssh1Client extends SshClient {
}
