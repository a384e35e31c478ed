/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh2;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshContext;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshPublicKey;

public class Ssh2Context implements SshContext {
    private final com.sshtools.ssh2.Ssh2Context m_context;

    public Ssh2Context(com.sshtools.ssh2.Ssh2Context context) {
        m_context = context;
    }

    public void setHostKeyVerification(final HostKeyVerification hkv) {
        m_context.setHostKeyVerification((hostname, key) -> hkv.verifyHost(hostname, new SshPublicKey(key)));
    }

    public void setPreferredPublicKey(String name) throws SshException {
        try {
            m_context.setPreferredPublicKey(name);
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }
}
