/*
 * Helpers shared by the session tests. start launches a DeviceStandIn at a loopback address with
 * host name sw1 and fixed operator and manager accounts. devid builds a DevID holding the same
 * credentials. create picks the family's session class, and login calls that family's own login
 * method. assertCode checks the code a DriverException carries. Tests call start, then devid and
 * create, then login, and stop the device themselves.
 */
package com.hp.nis.cli;

import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DriverException;
import com.hp.nis.doloader.TracerIF;
import standin.DeviceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Test helper: starts device stand-ins with the test credentials, builds DevIDs for them and makes
 * and logs in each family's session as a driver does.
 */
class Devices {
    /**
     * Drops every trace message; sessions still make their trace calls.
     */
    static final TracerIF TRACER = new TracerIF() {
        public void trace(int severity, String content) {
        }

        public void stackTrace(int severity, String msg, Throwable t) {
        }
    };

    static DeviceStandIn start(String address, String... options) throws Exception {
        // These accounts must match those set in devid below, or logins fail with code 5. sw1 is
        // the host name the tests expect to see in "Hostname: sw1" and in the "<sw1>" prompt.
        List<String> args = new ArrayList<String>(Arrays.asList("--address", address, "--name", "sw1",
                "--op-user", "operator", "--op-password", "oppass", "--mgr-user", "manager", "--mgr-password", "mgrpass"));
        // Extra options such as "--style" are appended after the defaults, so a test can add flags
        // for one device.
        args.addAll(Arrays.asList(options));
        return DeviceStandIn.start(args.toArray(new String[0]));
    }

    static DevID devid(String address) {
        DevID devid = new DevID(address);
        devid.setOpUsername("operator");
        devid.setOpPassword("oppass");
        devid.setMgrUsername("manager");
        devid.setMgrPassword("mgrpass");
        // Lowers the DevID default of 10000 to 5000. SessionTest expects getSoTimeout to return
        // this value after login.
        devid.setCliTimeout(5000);
        return devid;
    }

    /**
     * Same family table as the example program. An unknown name throws IllegalArgumentException
     * with the name as its message.
     */
    static AbstractDeviceCliSession create(String family, DevID devid) {
        switch (family) {
            case "420": return new AbstractCli420Wireless(devid, TRACER, null) { };
            case "420a": return new AbstractCli420aWireless(devid, TRACER, null) { };
            case "520": return new AbstractCli520Wireless(devid, TRACER, null) { };
            case "530": return new AbstractCli530Wireless(devid, TRACER, null) { };
            case "Alphinity": return new AbstractCliAlphinity(devid, TRACER, null) { };
            case "Colubris": return new AbstractCliColubris(devid, TRACER, null) { };
            case "Cyclone": return new AbstractCliCyclone(devid, TRACER, null) { };
            case "Echelon": return new AbstractCliEchelon(devid, TRACER, null) { };
            case "H3C": return new AbstractCliH3C(devid, TRACER, null);
            case "Omega": return new AbstractCliOmega(devid, TRACER, null) { };
            case "Proteus": return new AbstractCliProteus(devid, TRACER, null) { };
            case "Tempest": return new AbstractCliTempest(devid, TRACER, null) { };
            case "Voyager": return new AbstractCliVoyager(devid, TRACER, null) { };
            case "WanRouter": return new AbstractCliWanRouter(devid, TRACER, null) { };
            default: throw new IllegalArgumentException(family);
        }
    }

    /** Logs in the way each family's driver does. */
    static int login(AbstractDeviceCliSession s) throws Exception {
        // All four numbered wireless families match this first check. A session that matches none
        // of the ten checks is cast to AbstractCliWanRouter, so any other class throws
        // ClassCastException.
        if (s instanceof AbstractCliWireless) return ((AbstractCliWireless) s).loginAuthenticate();
        if (s instanceof AbstractCliAlphinity) return ((AbstractCliAlphinity) s).loginAuthenticate();
        if (s instanceof AbstractCliColubris) return ((AbstractCliColubris) s).loginAuthenticate();
        if (s instanceof AbstractCliCyclone) return ((AbstractCliCyclone) s).loginAuthenticate();
        if (s instanceof AbstractCliEchelon) return ((AbstractCliEchelon) s).loginAuthenticate();
        // H3C logs in through performLogin rather than loginAuthenticate.
        if (s instanceof AbstractCliH3C) return ((AbstractCliH3C) s).performLogin();
        if (s instanceof AbstractCliOmega) return ((AbstractCliOmega) s).loginAuthenticate();
        if (s instanceof AbstractCliProteus) return ((AbstractCliProteus) s).loginAuthenticate();
        if (s instanceof AbstractCliTempest) return ((AbstractCliTempest) s).loginAuthenticate();
        if (s instanceof AbstractCliVoyager) return ((AbstractCliVoyager) s).loginAuthenticate();
        return ((AbstractCliWanRouter) s).loginAuthenticate();
    }

    /** Asserts that the call throws a DriverException with this code. */
    static void assertCode(int code, Callable call) throws Exception {
        try {
            // If the call returns normally, fail reports it. Any other exception type, a plain
            // CfgMgrException included, is not caught here and makes the test end in error.
            call.run();
            fail("no exception");
        } catch (DriverException e) {
            // The exception's message becomes the assertion message, so a wrong code is reported
            // with the session's own text.
            assertEquals(e.getMessage(), code, e.getExceptionCode());
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions, so method references such as
     * session::loginAuthenticate fit.
     */
    interface Callable {
        void run() throws Exception;
    }
}
