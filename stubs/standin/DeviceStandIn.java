/*
 * Device stand-in: a plain stand-in for a network switch, which cannot be had here, so that the
 * sessions can run on this machine. It serves one loopback address: telnet on port 23, SSH
 * (sshd-core) on the given port and SNMP (SNMP4J) on UDP port 161, answering GET sysName.0 with
 * its host name. The CLI it runs over telnet and SSH is DeviceCli.
 *
 * java -cp ... standin.DeviceStandIn [--address 127.0.0.1] [--name sw1] [--style procurve|omega|h3c]
 *     [--op-user U] [--op-password P] [--mgr-user U] [--mgr-password P] [--greet]
 *     [--ssh-port N] [--authorized-key FILE] [--community C]
 *     [--snmp-user U --snmp-auth-password P [--snmp-priv-password P]] [--max-telnet N]
 *     [--banner TEXT] [--refuse-pty]
 */
package standin;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.channel.ChannelSessionFactory;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a simulated switch on one address: start reads "--key value" pairs (a key followed by
 * another "--key", or by nothing, becomes a flag with an empty value), opens the telnet listener,
 * the SSH server only when ssh-port is given, then the SNMP listener, and stop closes them in that
 * same order. Each telnet connection and each SSH shell runs a DeviceCli on its own thread. All of
 * them share this object's command log and the running and startup config lists, which the
 * synchronized methods guard; save copies running over startup. A telnet connection beyond
 * max-telnet (default 16) gets one refusal line and is closed, and the finally block decrements
 * the counter for refused connections as well as served ones.
 */
public class DeviceStandIn {
    enum Style { PROCURVE, OMEGA, H3C }

    static {
        // j2ssh-maverick brings an old BouncyCastle, which sshd-core must not use.
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
    }

    private static final int TELNET_PORT = 23;
    private static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");

    final String m_address;
    final String m_name;
    final Style m_style;
    final boolean m_greet;
    final String m_banner;
    private final Map<String, String> m_options;
    /** Every command line the CLI executed, in order. */
    final List<String> m_commands = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> m_running = new ArrayList<String>();
    private final List<String> m_startup = new ArrayList<String>();
    private final AtomicInteger m_telnetSessions = new AtomicInteger();
    private final List<Socket> m_sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket m_telnetServer;
    private SshServer m_sshServer;
    private Snmp m_snmp;
    private String m_hostKeyFingerprint;

    private DeviceStandIn(Map<String, String> options) {
        m_options = options;
        m_address = option("address", "127.0.0.1");
        m_name = option("name", "sw1");
        m_style = Style.valueOf(option("style", "procurve").toUpperCase());
        m_greet = options.containsKey("greet");
        m_banner = option("banner", "");
        m_running.add("hostname " + m_name);
        m_startup.addAll(m_running);
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn device = start(args);
        System.out.println("Device stand-in " + device.m_name + " on " + device.m_address + ": telnet port " + TELNET_PORT
                + ", SNMP port 161" + (device.m_sshServer != null ? ", SSH port " + device.m_sshServer.getPort()
                + ", host key fingerprint " + device.m_hostKeyFingerprint : ""));
        Thread.currentThread().join();
    }

    /** Starts a stand-in with the command line's options and returns it once it serves. */
    public static DeviceStandIn start(String... args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i].replaceFirst("^--", "");
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            options.put(key, flag ? "" : args[++i]);
        }
        DeviceStandIn device = new DeviceStandIn(options);
        device.startTelnet();
        if (options.containsKey("ssh-port")) {
            device.startSsh(Integer.parseInt(options.get("ssh-port")));
        }
        device.startSnmp();
        return device;
    }

    public void stop() throws IOException {
        m_telnetServer.close();
        synchronized (m_sockets) {
            for (Socket socket : m_sockets) {
                socket.close();
            }
        }
        if (m_sshServer != null) {
            m_sshServer.stop(true);
        }
        m_snmp.close();
    }

    /** The MD5 fingerprint of the SSH host key, as a DevID stores it. */
    public String getHostKeyFingerprint() {
        return m_hostKeyFingerprint;
    }

    public List<String> getCommands() {
        synchronized (m_commands) {
            return new ArrayList<String>(m_commands);
        }
    }

    synchronized List<String> runningConfig() {
        return new ArrayList<String>(m_running);
    }

    public synchronized List<String> startupConfig() {
        return new ArrayList<String>(m_startup);
    }

    synchronized void addConfigLine(String line) {
        m_running.add(line);
    }

    synchronized void save() {
        m_startup.clear();
        m_startup.addAll(m_running);
    }

    private String option(String key, String defaultValue) {
        String value = m_options.get(key);
        return value == null ? defaultValue : value;
    }

    boolean hasManagerCredentials() {
        return !option("mgr-user", "").isEmpty() || !option("mgr-password", "").isEmpty();
    }

    boolean isManager(String user, String password) {
        return user.equals(option("mgr-user", "")) && password.equals(option("mgr-password", ""));
    }

    boolean isOperator(String user, String password) {
        String opUser = option("op-user", "");
        String opPassword = option("op-password", "");
        return !(opUser.isEmpty() && opPassword.isEmpty()) && user.equals(opUser) && password.equals(opPassword);
    }

    private String promptPrefix(String protocol) {
        return m_style == Style.OMEGA ? protocol + "@" : "";
    }

    private void startTelnet() throws IOException {
        m_telnetServer = new ServerSocket(TELNET_PORT, 50, InetAddress.getByName(m_address));
        final int maxSessions = Integer.parseInt(option("max-telnet", "16"));
        Thread acceptor = new Thread(() -> {
            while (!m_telnetServer.isClosed()) {
                try {
                    final Socket socket = m_telnetServer.accept();
                    m_sockets.add(socket);
                    new Thread(() -> serveTelnet(socket, maxSessions), "telnet " + m_address).start();
                } catch (IOException e) {
                    // the server was closed
                }
            }
        }, "telnet acceptor " + m_address);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serveTelnet(Socket socket, int maxSessions) {
        try (Socket s = socket) {
            OutputStream out = s.getOutputStream();
            if (m_telnetSessions.incrementAndGet() > maxSessions) {
                out.write("Sorry, the maximum number of telnet sessions are active\r\n".getBytes());
                out.flush();
                return;
            }
            run(new DeviceCli(this, out, promptPrefix("telnet"), null), s.getInputStream());
        } catch (IOException e) {
            // the client went away
        } finally {
            m_telnetSessions.decrementAndGet();
            m_sockets.remove(socket);
        }
    }

    private static void run(DeviceCli cli, InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while (!cli.isClosed() && (n = in.read(buf)) > 0) {
            cli.input(buf, n);
        }
    }

    private void startSsh(int port) throws IOException {
        m_sshServer = SshServer.setUpDefaultServer();
        m_sshServer.setHost(m_address);
        m_sshServer.setPort(port);
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        m_sshServer.setKeyPairProvider(hostKeys);
        try {
            KeyPair hostKey = hostKeys.loadKeys(null).iterator().next();
            m_hostKeyFingerprint = KeyUtils.getFingerPrint(BuiltinDigests.md5, hostKey.getPublic());
        } catch (Exception e) {
            throw new IOException(e);
        }
        m_sshServer.setPasswordAuthenticator((user, password, session) -> {
            boolean manager = isManager(user, password);
            session.setAttribute(MANAGER, manager);
            return manager || isOperator(user, password);
        });
        String authorizedKey = m_options.get("authorized-key");
        if (authorizedKey != null) {
            final PublicKey accepted;
            try {
                accepted = AuthorizedKeyEntry.readAuthorizedKeys(Paths.get(authorizedKey)).get(0)
                        .resolvePublicKey(null, PublicKeyEntryResolver.FAILING);
            } catch (Exception e) {
                throw new IOException(e);
            }
            m_sshServer.setPublickeyAuthenticator((user, key, session) -> {
                session.setAttribute(MANAGER, true);
                return KeyUtils.compareKeys(accepted, key);
            });
        }
        m_sshServer.setShellFactory(channel -> new Shell());
        if (m_options.containsKey("refuse-pty")) {
            m_sshServer.setChannelFactories(Collections.singletonList(new ChannelSessionFactory() {
                public Channel createChannel(Session session) {
                    return new ChannelSession() {
                        protected RequestHandler.Result handlePtyReq(Buffer buffer, boolean wantReply) {
                            return RequestHandler.Result.ReplyFailure;
                        }
                    };
                }
            }));
        }
        m_sshServer.start();
    }

    private static final Session.AttributeKey<Boolean> MANAGER = new Session.AttributeKey<Boolean>();

    /** The SSH shell: the same CLI as telnet, at the level the SSH login gave. */
    private class Shell implements Command {
        private InputStream m_in;
        private OutputStream m_out;
        private ExitCallback m_exit;

        public void setInputStream(InputStream in) { m_in = in; }
        public void setOutputStream(OutputStream out) { m_out = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback exit) { m_exit = exit; }

        public void start(ChannelSession channel, Environment env) {
            Boolean manager = channel.getSession().getAttribute(MANAGER);
            new Thread(() -> {
                try {
                    run(new DeviceCli(DeviceStandIn.this, m_out, promptPrefix("SSH"), Boolean.TRUE.equals(manager)), m_in);
                } catch (IOException e) {
                    // the client went away
                }
                m_exit.onExit(0);
            }, "ssh " + m_address).start();
        }

        public void destroy(ChannelSession channel) { }
    }

    private void startSnmp() throws IOException {
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addPredefinedProtocolSet(SecurityProtocols.SecurityProtocolSet.maxCompatibility);
        USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
        String user = m_options.get("snmp-user");
        if (user != null) {
            String auth = option("snmp-auth-password", "");
            String priv = option("snmp-priv-password", "");
            usm.addUser(new OctetString(user), new UsmUser(new OctetString(user),
                    auth.isEmpty() ? null : AuthMD5.ID, auth.isEmpty() ? null : new OctetString(auth),
                    priv.isEmpty() ? null : PrivDES.ID, priv.isEmpty() ? null : new OctetString(priv)));
        }
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        m_snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(m_address + "/161")));
        final String community = option("community", "public");
        m_snmp.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU request = event.getPDU();
                // Any request other than GET gets no answer at all, so a GETNEXT or a walk only
                // times out, unlike a real SNMP agent, which answers those requests too.
                if (request == null || request.getType() != PDU.GET
                        || (event.getSecurityModel() != SecurityModel.SECURITY_MODEL_USM
                        && !community.equals(new String(event.getSecurityName())))) {
                    return;
                }
                PDU response = (PDU) request.clone();
                response.setType(PDU.RESPONSE);
                for (VariableBinding vb : response.getVariableBindings()) {
                    // Only sysName.0 has a value here; every other OID comes back noSuchObject,
                    // whereas a real switch answers the standard MIB-II objects such as
                    // sysDescr.0.
                    vb.setVariable(SYS_NAME.equals(vb.getOid()) ? new OctetString(m_name) : Null.noSuchObject);
                }
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch (Exception e) {
                    System.err.println("SNMP response failed: " + e);
                }
                event.setProcessed(true);
            }
        });
        m_snmp.listen();
    }
}
