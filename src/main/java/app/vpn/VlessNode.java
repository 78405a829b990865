/*
 * Immutable description of one VLESS server node: display name, id, endpoint, the string
 * parameters pbk, sid, flow and fp, the raw source text, and transport details such as network,
 * security, path, host header, mode and extra JSON. Instances compare, hash and print by all
 * sixteen fields. Only network, security and mode may be null. All other strings pass through
 * g_2.e in the constructor and are hashed without null guards.
 */
package app.vpn;

import kotlin.util.g_2;

public final class VlessNode {
    public final String name;
    public final String uuid;
    public final String host;
    /**
     * Stored as given: no range check is made, so any int, including zero or a negative number, is
     * kept.
     */
    public final int port;
    public final String sni;
    public final String pbk;
    public final String sid;
    public final String flow;
    public final String fp;
    public final String raw;
    public final String network;
    public final String security;
    public final String path;
    public final String hostHeader;
    public final String mode;
    public final String extraJson;

    /**
     * Twelve string arguments are passed to g_2.e under their own names before assignment.
     * network, security and mode skip that step, which is why hashCode guards exactly those three.
     */
    public VlessNode(String name, String uuid, String host, int port, String sni, String pbk, String sid, String flow, String fp, String raw, String network, String security, String path, String hostHeader, String mode, String extraJson) {
        g_2.e(name, "name");
        g_2.e(uuid, "uuid");
        g_2.e(host, "host");
        g_2.e(sni, "sni");
        g_2.e(pbk, "pbk");
        g_2.e(sid, "sid");
        g_2.e(flow, "flow");
        g_2.e(fp, "fp");
        g_2.e(raw, "raw");
        g_2.e(path, "path");
        g_2.e(hostHeader, "hostHeader");
        g_2.e(extraJson, "extraJson");
        this.name = name;
        this.uuid = uuid;
        this.host = host;
        this.port = port;
        this.sni = sni;
        this.pbk = pbk;
        this.sid = sid;
        this.flow = flow;
        this.fp = fp;
        this.raw = raw;
        this.network = network;
        this.security = security;
        this.path = path;
        this.hostHeader = hostHeader;
        this.mode = mode;
        this.extraJson = extraJson;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VlessNode)) return false;
        VlessNode vlessNode = (VlessNode) o;
        // Every field takes part, raw and name included, so two nodes with the same endpoint but
        // different names or raw text are unequal.
        return g_2.a(this.name, vlessNode.name) && g_2.a(this.uuid, vlessNode.uuid) && g_2.a(this.host, vlessNode.host) && this.port == vlessNode.port && g_2.a(this.sni, vlessNode.sni) && g_2.a(this.pbk, vlessNode.pbk) && g_2.a(this.sid, vlessNode.sid) && g_2.a(this.flow, vlessNode.flow) && g_2.a(this.fp, vlessNode.fp) && g_2.a(this.raw, vlessNode.raw) && g_2.a(this.network, vlessNode.network) && g_2.a(this.security, vlessNode.security) && g_2.a(this.path, vlessNode.path) && g_2.a(this.hostHeader, vlessNode.hostHeader) && g_2.a(this.mode, vlessNode.mode) && g_2.a(this.extraJson, vlessNode.extraJson);
    }

    @Override
    public int hashCode() {
        // network, security and mode may be null
        return (((((((((((((((((((((((((((((this.name.hashCode() * 31) + this.uuid.hashCode()) * 31) + this.host.hashCode()) * 31) + Integer.hashCode(this.port)) * 31) + this.sni.hashCode()) * 31) + this.pbk.hashCode()) * 31) + this.sid.hashCode()) * 31) + this.flow.hashCode()) * 31) + this.fp.hashCode()) * 31) + this.raw.hashCode()) * 31) + (this.network == null ? 0 : this.network.hashCode())) * 31) + (this.security == null ? 0 : this.security.hashCode())) * 31) + this.path.hashCode()) * 31) + this.hostHeader.hashCode()) * 31) + (this.mode == null ? 0 : this.mode.hashCode())) * 31) + this.extraJson.hashCode();
    }

    /**
     * Prints every field in full, uuid, pbk and sid included, so any log of a node shows these
     * values verbatim.
     */
    public String toString() {
        return "VlessNode(name=" + this.name + ", uuid=" + this.uuid + ", host=" + this.host + ", port=" + this.port + ", sni=" + this.sni + ", pbk=" + this.pbk + ", sid=" + this.sid + ", flow=" + this.flow + ", fp=" + this.fp + ", raw=" + this.raw + ", network=" + this.network + ", security=" + this.security + ", path=" + this.path + ", hostHeader=" + this.hostHeader + ", mode=" + this.mode + ", extraJson=" + this.extraJson + ")";
    }
}
