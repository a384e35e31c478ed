/*
 * Example: what a device driver does with this library. It builds a DevID from its arguments,
 * makes the family's session, logs in, runs the commands given, commits, logs out and prints each
 * output.
 *
 * CliExample <family> <address> <opUser> <opPassword> <mgrUser> <mgrPassword> <telnet|ssh:port> [command ...]
 * family: 420, 420a, 520, 530, Alphinity, Colubris, Cyclone, Echelon, H3C, Omega, Proteus, Tempest,
 * Voyager or WanRouter.
 */
package com.hp.nis.cli;

import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public class CliExample {
    public static void main(String[] args) throws Exception {
        // Seven arguments are required, family through connection mode. Anything after the seventh
        // is a command, so giving no commands is allowed and the session still commits and logs
        // out.
        if (args.length < 7) {
            System.err.println("usage: CliExample <family> <address> <opUser> <opPassword> <mgrUser> <mgrPassword> <telnet|ssh:port> [command ...]");
            System.exit(2);
        }
        // Both credential pairs go into the DevID. Its getUsername and getPassword switch to the
        // manager pair only when both operator values are empty, and its setters turn null into an
        // empty string.
        DevID devid = new DevID(args[1]);
        devid.setOpUsername(args[2]);
        devid.setOpPassword(args[3]);
        devid.setMgrUsername(args[4]);
        devid.setMgrPassword(args[5]);
        // Any mode argument that does not start with "ssh" leaves the DevID's default telnet mode.
        // The text is never compared with "telnet".
        if (args[6].startsWith("ssh")) {
            devid.setManagementCliModeSSH(true);
            // The port is whatever follows the four-character prefix, so "ssh:2222" gives 2222. A
            // mode of exactly "ssh:" leaves an empty string and parseInt throws
            // NumberFormatException. A bare "ssh" is shorter than the prefix, so substring throws.
            // Either way this happens before any connection is made.
            devid.setSSHPort(Integer.parseInt(args[6].substring("ssh:".length())));
        }
        // Ordinary trace lines are printed only at severity 5 or lower. Stack traces are printed
        // at every severity, but only the throwable's toString, without its frames.
        TracerIF tracer = new TracerIF() {
            public void trace(int severity, String content) {
                if (severity <= 5) {
                    System.out.println("trace: " + content);
                }
            }

            public void stackTrace(int severity, String msg, Throwable t) {
                System.out.println("trace: " + msg + " " + t);
            }
        };

        // login throws on an unknown family or on a nonzero login code, so the loop below only
        // ever runs on a logged-in session.
        AbstractDeviceCliSession session = login(args[0], devid, tracer);
        // Commands start at index 7, right after the seven fixed arguments. Each output is printed
        // under an echo of its command.
        for (int i = 7; i < args.length; i++) {
            System.out.println("> " + args[i]);
            System.out.println(session.sendCLICommand(args[i]));
        }
        // The commit runs even when no command was given.
        System.out.println("> commit");
        System.out.println(session.commit());
        // Logout's return value is printed as it is. An exception from a command or from the
        // commit leaves main before this line, so logout is skipped in that case.
        System.out.println("logout: " + session.logout());
    }

    /** Makes the family's session, as a driver subclasses it, and logs in. */
    private static AbstractDeviceCliSession login(String family, DevID devid, TracerIF tracer) throws Exception {
        // Holds the family's login code; only 0 counts as logged in, as the check below enforces.
        int result;
        AbstractDeviceCliSession session;
        switch (family) {
            // The empty braces make an anonymous subclass of each family class, as a driver would
            // subclass it. The four numbered wireless families are held as AbstractCliWireless and
            // log in through its loginAuthenticate.
            case "420": { AbstractCliWireless s = new AbstractCli420Wireless(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "420a": { AbstractCliWireless s = new AbstractCli420aWireless(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "520": { AbstractCliWireless s = new AbstractCli520Wireless(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "530": { AbstractCliWireless s = new AbstractCli530Wireless(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "Alphinity": { AbstractCliAlphinity s = new AbstractCliAlphinity(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "Colubris": { AbstractCliColubris s = new AbstractCliColubris(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "Cyclone": { AbstractCliCyclone s = new AbstractCliCyclone(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "Echelon": { AbstractCliEchelon s = new AbstractCliEchelon(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            // H3C is the only family built without an anonymous subclass, and the only one logged
            // in through performLogin instead of loginAuthenticate.
            case "H3C": { AbstractCliH3C s = new AbstractCliH3C(devid, tracer, null); result = s.performLogin(); session = s; break; }
            case "Omega": { AbstractCliOmega s = new AbstractCliOmega(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "Proteus": { AbstractCliProteus s = new AbstractCliProteus(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "Tempest": { AbstractCliTempest s = new AbstractCliTempest(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "Voyager": { AbstractCliVoyager s = new AbstractCliVoyager(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            case "WanRouter": { AbstractCliWanRouter s = new AbstractCliWanRouter(devid, tracer, null) { }; result = s.loginAuthenticate(); session = s; break; }
            // The switch matches family names case-sensitively, so "h3c" ends up here.
            default: throw new IllegalArgumentException("unknown family " + family);
        }
        System.out.println("login: " + result);
        // A nonzero code ends the run with an exception. The session is left as login left it.
        if (result != 0) {
            throw new IllegalStateException("login failed: " + result);
        }
        return session;
    }
}
