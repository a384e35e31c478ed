package com.hp.nis.cli;

import com.hp.nis.doloader.DevID;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.DeviceStandIn;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The device host name over SNMP v1, v2c and v3, and the login that accepts its prompt.
 */
public class SnmpTest {
    private static final String ADDRESS = "127.0.0.11";
    private static DeviceStandIn s_device;

    @BeforeClass
    public static void startDevice() throws Exception {
        // These credentials are the ones devid sets on every DevID, and core.lab is the name each
        // read must return.
        s_device = DeviceStandIn.start("--address", ADDRESS, "--name", "core.lab", "--community", "secret",
                "--op-user", "operator", "--op-password", "oppass", "--mgr-user", "manager", "--mgr-password", "mgrpass",
                "--snmp-user", "snmpuser", "--snmp-auth-password", "authpass1", "--snmp-priv-password", "privpass1");
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        s_device.stop();
    }

    private static DevID devid(int version) {
        DevID devid = Devices.devid(ADDRESS);
        devid.setActiveSnmpVersion(version);
        devid.setSnmpReadCommunityName("secret");
        devid.setSnmpUsername("snmpuser");
        devid.setSnmpAuthPassword("authpass1");
        devid.setSnmpPrivPassword("privpass1");
        devid.setSnmpTimeout(0);
        return devid;
    }

    @Test
    public void readsSysNameOverEachVersion() throws Exception {
        AbstractCliAlphinity alphinity = (AbstractCliAlphinity) Devices.create("Alphinity", devid(1));
        AbstractCliH3C h3c = (AbstractCliH3C) Devices.create("H3C", devid(1));
        AbstractCliEchelon echelon = (AbstractCliEchelon) Devices.create("Echelon", devid(1));
        // The sessions were made with version 1, but each read passes a fresh DevID for version
        // code 0, 1 or 3.
        for (int version : new int[]{0, 1, 3}) {
            assertEquals("core.lab", alphinity.getDeviceHostName(devid(version)));
            assertEquals("core.lab", h3c.getDeviceHostName(devid(version)));
            assertEquals("core.lab", echelon.getDeviceHostName(devid(version)));
        }
        // Each of these DevIDs spoils one credential: the community under version 1, and the user
        // under version 3.
        DevID wrongCommunity = devid(1);
        wrongCommunity.setSnmpReadCommunityName("public");
        DevID wrongUser = devid(3);
        wrongUser.setSnmpUsername("nobody");
        for (DevID wrong : new DevID[]{wrongCommunity, wrongUser}) {
            try {
                alphinity.getDeviceHostName(wrong);
                // This line is reached only if the read succeeded, and its message names the
                // community and user that got through.
                fail("read the host name with " + wrong.getSnmpReadCommunityName() + "/" + wrong.getSnmpUsername());
            } catch (IOException expected) {
                assertEquals("Failed to get hostname", expected.getMessage());
            }
        }
    }

    @Test
    public void loginAcceptsTheDevicesOwnPrompt() throws Exception {
        AbstractCliAlphinity session = (AbstractCliAlphinity) Devices.create("Alphinity", devid(1));
        assertEquals(0, session.loginAuthenticate());
        // forRegex escapes the dot, so a prompt pattern built from the name matches a literal dot
        // only.
        assertEquals("core\\.lab", AbstractCliAlphinity.forRegex("core.lab"));
        session.logout();
    }
}
