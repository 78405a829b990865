// Stand-in for the Xray core native library's entry points (AndroidLibXrayLite, gomobile naming).
package libv2ray;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public abstract class Libv2ray {
    static volatile String envPath = "";

    private Libv2ray() {
    }

    public static void initCoreEnv(String envPath, String key) {
        Libv2ray.envPath = envPath == null ? "" : envPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Milliseconds of a TCP connect to the config's first outbound server, or -1; url is not used. */
    public static long measureOutboundDelay(String configJson, String url) {
        try {
            JSONObject server = CoreController.server(new JSONObject(configJson));
            InetAddress address = CoreController.loopback(server.optString("address"));
            if (address == null) {
                return -1;
            }
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, server.getInt("port")), 3000);
            }
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }
}
