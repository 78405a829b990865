// Stand-in for the Xray core's controller: a SOCKS5 inbound that relays every CONNECT to the first outbound's server.
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private volatile boolean running;
    private ServerSocket listener;
    private Thread acceptor;
    private String tag = "";
    private String nodeHost = "";
    private int nodePort;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean getIsRunning() {
        return running;
    }

    /** Starts the SOCKS inbound named in the config; the TUN fd is not used (the service owns and closes it). */
    public synchronized void startLoop(String configJson, int tunFd) throws Exception {
        if (running) {
            throw new IllegalStateException("core already running");
        }
        JSONObject config = new JSONObject(configJson);
        JSONObject inbound = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if (inbound == null && "socks".equals(in.optString("protocol"))) {
                inbound = in;
            }
        }
        if (inbound == null) {
            throw new IllegalArgumentException("no socks inbound in config");
        }
        JSONObject server = server(config);
        InetAddress listen = loopback(inbound.optString("listen", "127.0.0.1"));
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(listen != null ? listen : InetAddress.getLoopbackAddress(), inbound.getInt("port")));
        } catch (IOException e) {
            socket.close();
            throw new IOException("socks inbound port " + inbound.optInt("port") + ": " + e.getMessage(), e);
        }
        listener = socket;
        tag = config.getJSONArray("outbounds").getJSONObject(0).optString("tag");
        nodeHost = server.optString("address");
        nodePort = server.getInt("port");
        uplink.set(0);
        downlink.set(0);
        running = true;
        acceptor = daemon("libv2ray-accept", () -> {
            while (running) {
                try {
                    Socket client = socket.accept();
                    open.add(client);
                    daemon("libv2ray-socks", () -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        if (handler != null) {
            handler.startup();
            handler.onEmitStatus(0, "Started successfully, running: socks " + socket.getLocalPort() + " -> " + nodeHost + ":" + nodePort);
        }
    }

    /** Closes the listener and every relay; safe when not running. */
    public synchronized void stopLoop() {
        if (!running) {
            return;
        }
        running = false;
        close(listener);
        // the port is free only once the thread blocked in accept has left it
        try {
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket s : open) {
            close(s);
        }
        if (handler != null) {
            handler.onEmitStatus(0, "Core stopped");
        }
    }

    /** Bytes counted for the outbound tag in direction "uplink" or "downlink" since the previous query. */
    public long queryStats(String tag, String direct) {
        if (!running || !this.tag.equals(tag)) {
            return 0;
        }
        return "uplink".equals(direct) ? uplink.getAndSet(0) : "downlink".equals(direct) ? downlink.getAndSet(0) : 0;
    }

    private void serve(Socket client) {
        boolean relayed = false;
        try {
            client.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                return;
            }
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) {
                noAuth |= m == 0;
            }
            // Only the no-authentication method is accepted, and any inbound auth settings are
            // ignored, whereas Xray's SOCKS inbound can also be configured for username/password
            // authentication.
            out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
            out.flush();
            if (!noAuth) {
                return;
            }
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            int length = atyp == 1 ? 4 : atyp == 4 ? 16 : atyp == 3 ? in.readUnsignedByte() : -1;
            if (length < 0) {
                reply(out, 8);
                return;
            }
            in.readFully(new byte[length + 2]); // the target is read and dropped: every CONNECT goes to the configured node
            if (cmd != 1) {
                reply(out, 7);
                return;
            }
            // Unlike the Xray core, which dials whatever server the outbound names, this stub only
            // reaches a loopback literal or localhost and otherwise answers SOCKS code 2.
            InetAddress node = loopback(nodeHost);
            if (node == null) {
                reply(out, 2);
                return;
            }
            Socket upstream = new Socket();
            open.add(upstream);
            try {
                upstream.connect(new InetSocketAddress(node, nodePort), 5000);
            } catch (IOException e) {
                close(upstream);
                reply(out, 5);
                return;
            }
            reply(out, 0);
            client.setSoTimeout(0);
            AtomicInteger done = new AtomicInteger();
            // Bytes go to the node as they are, with no outbound proxy protocol wrapped around
            // them as the real core would do; the two counters only sum raw relayed bytes.
            pump(client, upstream, uplink, done);
            pump(upstream, client, downlink, done);
            relayed = true;
        } catch (IOException e) {
            // client went away during the handshake
        } finally {
            if (!relayed) {
                close(client);
            }
        }
    }

    private void pump(Socket from, Socket to, AtomicLong counter, AtomicInteger done) {
        daemon("libv2ray-relay", () -> {
            byte[] buf = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                    counter.addAndGet(n);
                }
                to.shutdownOutput();
                if (done.incrementAndGet() < 2) {
                    return;
                }
            } catch (IOException e) {
                // one side closed: drop both
            }
            close(from);
            close(to);
        });
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
        open.remove(c);
    }

    private static Thread daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** outbounds[0]'s server: settings.vnext[0] or settings.servers[0] (address, port). */
    static JSONObject server(JSONObject config) throws Exception {
        JSONObject settings = config.getJSONArray("outbounds").getJSONObject(0).optJSONObject("settings");
        JSONArray list = settings == null ? null : settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
        if (list == null || list.length() == 0) {
            throw new IllegalArgumentException("first outbound has no server");
        }
        return list.getJSONObject(0);
    }

    /** The address when host is a loopback literal or localhost, else null: nothing leaves this machine and no name is looked up. */
    static InetAddress loopback(String host) {
        try {
            String h = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
            InetAddress a = "localhost".equalsIgnoreCase(h) ? InetAddress.getLoopbackAddress()
                    : h.matches("[0-9.]+") || h.contains(":") ? InetAddress.getByName(h) : null;
            return a != null && a.isLoopbackAddress() ? a : null;
        } catch (Exception e) {
            return null;
        }
    }
}
