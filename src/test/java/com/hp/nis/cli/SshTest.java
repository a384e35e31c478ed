package com.hp.nis.cli;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.sshtools.ssh.components.SshKeyPair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.DeviceStandIn;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * SSH password login and SSH public-key login with the host-key check.
 */
public class SshTest {
    private static final String ADDRESS = "127.0.0.10";
    private static DeviceStandIn s_device;
    private static int s_port;
    private static File s_privateKey;
    private static File s_authorizedKey;

    @BeforeClass
    public static void startDevice() throws Exception {
        SshKeyPair pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 2048);
        s_privateKey = new File(JCoreFramework.getWorkingFolder(), "config/procurveSSH2");
        SshPrivateKeyFileFactory.createFile(pair, null, "test", SshPrivateKeyFileFactory.OPENSSH_FORMAT, s_privateKey);
        s_authorizedKey = File.createTempFile("authorized", ".pub");
        s_authorizedKey.deleteOnExit();
        SshPublicKeyFileFactory.createFile(pair.getPublicKey(), "test", SshPublicKeyFileFactory.OPENSSH_FORMAT, s_authorizedKey);
        s_port = freePort();
        s_device = Devices.start(ADDRESS, "--greet", "--ssh-port", String.valueOf(s_port),
                "--authorized-key", s_authorizedKey.getPath());
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        s_device.stop();
        // The private key is not a temporary file, so it is removed here; the public key file is
        // deleted at exit.
        s_privateKey.delete();
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static DevID sshDevid(int authType, String fingerprint) {
        return sshDevid(ADDRESS, s_port, authType, fingerprint);
    }

    /**
     * The tests pass 0 as authType for password login and 1 for public-key login, and fingerprint
     * is stored as the DevID's public key or left null.
     */
    private static DevID sshDevid(String address, int port, int authType, String fingerprint) {
        DevID devid = Devices.devid(address);
        devid.setManagementCliModeSSH(true);
        devid.setSSHPort(port);
        devid.setSSHAuthType(authType);
        devid.setPublicKey(fingerprint);
        return devid;
    }

    /**
     * Either verify method must throw CfgMgrException with code 26, and the exception message
     * becomes the assertion message so a wrong code shows its reason.
     */
    private static void assertRefused(AbstractCliProteus session, boolean publicKey) {
        try {
            if (publicKey) {
                session.sshPublicKeyLoginVerify();
            } else {
                session.sshPasswordLoginVerify();
            }
            fail("logged in");
        } catch (CfgMgrException e) {
            assertEquals(e.getMessage(), 26, e.getExceptionCode());
        }
    }

    @Test
    public void passwordLoginCarriesTheCliDialogue() throws Exception {
        AbstractCliProteus session = (AbstractCliProteus) Devices.create("Proteus", sshDevid(0, null));
        assertEquals(0, session.loginAuthenticate());
        try {
            assertTrue(session.get("show version").contains("Hostname: sw1"));
            assertEquals(3, session.getMaxSessionAliveTimeout());
        } finally {
            session.logout();
        }

        // With a wrong password, loginAuthenticate must throw DriverException code 26, and the
        // same session's password verify must be refused as well.
        DevID wrong = sshDevid(0, null);
        wrong.setOpPassword("wrong");
        AbstractCliProteus refused = (AbstractCliProteus) Devices.create("Proteus", wrong);
        try {
            refused.loginAuthenticate();
            fail("logged in");
        } catch (DriverException e) {
            assertEquals(26, e.getExceptionCode());
        }
        assertRefused(refused, false);
        assertRefused((AbstractCliProteus) Devices.create("Proteus", sshDevid(0, "MD5:00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff")), false);
    }

    @Test
    public void aRefusedPseudoTerminalEndsInCode26() throws Exception {
        String address = "127.0.0.14";
        int port = freePort();
        DeviceStandIn device = Devices.start(address, "--ssh-port", String.valueOf(port), "--refuse-pty",
                "--authorized-key", s_authorizedKey.getPath());
        try {
            assertRefused((AbstractCliProteus) Devices.create("Proteus", sshDevid(address, port, 0, null)), false);
            assertRefused((AbstractCliProteus) Devices.create("Proteus", sshDevid(address, port, 1, device.getHostKeyFingerprint())), true);
        } finally {
            device.stop();
        }
    }

    @Test
    public void publicKeyLoginChecksTheHostKey() throws Exception {
        AbstractCliProteus session = (AbstractCliProteus) Devices.create("Proteus", sshDevid(1, s_device.getHostKeyFingerprint()));
        assertEquals(0, session.loginAuthenticate());
        try {
            assertTrue(session.get("show version").contains("Hostname: sw1"));
        } finally {
            session.logout();
        }
        assertRefused((AbstractCliProteus) Devices.create("Proteus", sshDevid(1, "MD5:00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff")), true);
        // With no fingerprint, public-key login is refused, whereas password login with a null
        // fingerprint succeeded above.
        assertRefused((AbstractCliProteus) Devices.create("Proteus", sshDevid(1, null)), true);
    }
}
