/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.ssh.SshAuthentication;

/**
 * Wraps a j2ssh-maverick connector and its SSH2 context. connect returns a client that hands every
 * call to the library client and rewraps library exceptions as this package's SshException or
 * ChannelOpenException.
 */
public class SshConnector {
    private final com.sshtools.ssh.SshConnector m_connector;
    private final Ssh2Context m_context;

    private SshConnector(com.sshtools.ssh.SshConnector connector) throws com.sshtools.ssh.SshException {
        m_connector = connector;
        m_context = new Ssh2Context(connector.getContext());
    }

    public static SshConnector getInstance() throws SshException {
        try {
            return new SshConnector(com.sshtools.ssh.SshConnector.createInstance());
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    /** The context of the SSH version; SSH2's serves both, as only SSH2 is spoken. */
    public SshContext getContext(int version) {
        return m_context;
    }

    public SshClient connect(SocketTransport transport, String username) throws SshException {
        final com.sshtools.ssh.SshClient client;
        try {
            client = m_connector.connect(transport, username);
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
        return new SshClient() {
            public boolean isAuthenticated() {
                return client.isAuthenticated();
            }

            public int authenticate(SshAuthentication auth) throws SshException {
                try {
                    return client.authenticate(auth);
                } catch (com.sshtools.ssh.SshException e) {
                    throw new SshException(e);
                }
            }

            public SshSession openSessionChannel() throws SshException, ChannelOpenException {
                try {
                    return new SshSession(client.openSessionChannel());
                } catch (com.sshtools.ssh.SshException e) {
                    throw new SshException(e);
                } catch (com.sshtools.ssh.ChannelOpenException e) {
                    throw new ChannelOpenException(e);
                }
            }

            public void disconnect() {
                client.disconnect();
            }
        };
    }
}
