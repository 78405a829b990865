/*
 * One Callable for two probes, chosen by kind.
 * Kind 0 (UpdateManager.findBestMirror): arg is a panel base; GET {base}/app/update.json through
 * ConnectionTask variant 1 and return it as a RemoteVersion whose origin is the base. It throws on
 * any failure, because invokeAny takes the first base that succeeds.
 * Kind 1 (SubscriptionManager.measureLatencies): ctx is the service, arg a VlessNode; returns the
 * TCP connect time in ms as a Long, or -1.
 */
package app.vpn;

import android.content.Context;

import com.raldarex.vpn.RaldarexVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.Net;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProbeTask implements Callable<Object> {
    public final int kind;
    public final Context context;
    public final Object arg;

    public ProbeTask(int kind, Context context, Object arg) {
        this.kind = kind;
        this.context = context;
        this.arg = arg;
    }

    @Override
    public Object call() throws Exception {
        switch (kind) {
            case 0:
                return fetchManifest(context, (String) arg);
            case 1: {
                VlessNode node = (VlessNode) arg;
                return SubscriptionManager.probeTcpLatency((RaldarexVpnService) context, node.host, node.port);
            }
            default:
                throw new IllegalStateException("ProbeTask kind " + kind);
        }
    }

    static RemoteVersion fetchManifest(Context ctx, String base) throws Exception {
        String origin = base.trim();
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        Object body = Net.httpRequest(ctx, origin + "/app/update.json", 5000, 8000, new ConnectionTask(ctx, 1));
        JSONObject json = new JSONObject(String.valueOf(body).trim());
        int versionCode = json.optInt("version_code", 0);
        if (versionCode <= 0) {
            throw new IllegalArgumentException("Нет version_code в " + origin + "/app/update.json");
        }
        String url = json.optString("url", "").trim();
        if (url.isEmpty()) {
            url = origin + "/app/RALDAREX-VPN-TV.apk";
        } else if (url.startsWith("/")) {
            url = origin + url;
        }
        List<String> mirrors = new ArrayList<>();
        JSONArray arr = json.optJSONArray("mirrors");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String m = arr.optString(i, "").trim();
                if (m.startsWith("http://") || m.startsWith("https://")) {
                    mirrors.add(m);
                }
            }
        }
        String sha256 = json.optString("sha256", "").trim().toLowerCase(java.util.Locale.ROOT);
        return new RemoteVersion(versionCode, json.optString("version_name", ""), url, origin, mirrors, sha256,
                json.optInt("rollout_pct", 100), json.optInt("force_code", 0));
    }
}
