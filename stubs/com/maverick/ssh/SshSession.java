/*
 * Stand-in for the commercial Maverick SSH API, which is not served: a thin adapter that hands on
 * to its open-source successor j2ssh-maverick (SSH2 only).
 */
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshSession {
    private final com.sshtools.ssh.SshSession m_session;

    SshSession(com.sshtools.ssh.SshSession session) {
        m_session = session;
    }

    public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height) throws SshException {
        try {
            return m_session.requestPseudoTerminal(term, cols, rows, width, height);
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    public boolean startShell() throws SshException {
        try {
            return m_session.startShell();
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    public InputStream getInputStream() throws IOException {
        return m_session.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return m_session.getOutputStream();
    }

    public void close() {
        m_session.close();
    }
}
