/*
 * UDP round-trip probe for hy2 (QUIC) nodes, used by SubscriptionManager.probeUdpNode.
 * start keeps the service so every probe socket is protected from the tunnel (VpnService.protect).
 * measure sends one 1200-byte QUIC long-header packet with a reserved version (0x?a?a?a?a); a QUIC
 * server must answer it with a Version Negotiation packet, so any datagram back counts as the
 * answer. It returns the round trip in ms, or -1 when nothing comes back in time. isBusy is true
 * while a probe runs.
 */
package app.vpn;

import com.raldarex.vpn.RaldarexVpnService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public final class UdpProbe {
    public static final UdpProbe INSTANCE = new UdpProbe();

    private static final AtomicInteger running = new AtomicInteger();
    private static final int TIMEOUT_MS = 1200;

    private final SecureRandom random = new SecureRandom();
    private volatile RaldarexVpnService service;

    private UdpProbe() {
    }

    public static boolean isBusy() {
        return running.get() > 0;
    }

    public void start(RaldarexVpnService service) {
        this.service = service;
    }

    /** target: the InetSocketAddress of Net.udpProbeTarget. */
    public Number measure(Object target) {
        running.incrementAndGet();
        try {
            InetSocketAddress address = (InetSocketAddress) target;
            if (address.isUnresolved()) {
                address = new InetSocketAddress(InetAddress.getByName(address.getHostString()), address.getPort());
            }
            try (DatagramSocket socket = new DatagramSocket()) {
                RaldarexVpnService s = service;
                if (s != null && !s.protect(socket)) {
                    return -1L;
                }
                socket.setSoTimeout(TIMEOUT_MS);
                byte[] probe = versionProbe();
                long t0 = System.nanoTime();
                socket.send(new DatagramPacket(probe, probe.length, address));
                byte[] buf = new byte[1500];
                socket.receive(new DatagramPacket(buf, buf.length));
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                return Math.max(ms, 1L);
            }
        } catch (Throwable e) {
            return -1L;
        } finally {
            running.decrementAndGet();
        }
    }

    private byte[] versionProbe() {
        byte[] p = new byte[1200];
        p[0] = (byte) (0xc0 | random.nextInt(16));
        // reserved version 0x?a?a?a?a forces version negotiation
        p[1] = 0x1a;
        p[2] = 0x2a;
        p[3] = 0x3a;
        p[4] = 0x4a;
        p[5] = 8;
        byte[] dcid = new byte[8];
        random.nextBytes(dcid);
        System.arraycopy(dcid, 0, p, 6, 8);
        p[14] = 8;
        byte[] scid = new byte[8];
        random.nextBytes(scid);
        System.arraycopy(scid, 0, p, 15, 8);
        return p;
    }
}
