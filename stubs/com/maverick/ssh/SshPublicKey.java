/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh;

public class SshPublicKey {
    private final com.sshtools.ssh.components.SshPublicKey m_key;

    public SshPublicKey(com.sshtools.ssh.components.SshPublicKey key) {
        m_key = key;
    }

    public String getFingerprint() throws SshException {
        try {
            return m_key.getFingerprint();
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }
}
