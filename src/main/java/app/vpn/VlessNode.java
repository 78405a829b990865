/*
 * Immutable description of one VLESS server node: display name, id, endpoint, the string
 * parameters pbk, sid, flow and fp, the raw source text, and transport details such as network,
 * security, path, host header, mode and extra JSON. Instances compare, hash and print by all
 * sixteen fields. Only network, security and mode may be null. All other strings pass through
 * Intrinsics.checkNotNullParameter in the constructor and are hashed without null guards.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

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
    /** Alias of fp under the name SubscriptionManager.nodeCacheKey reads. */
    public final String fingerprint;
    public final String raw;
    public final String network;
    public final String security;
    public final String path;
    public final String hostHeader;
    public final String mode;
    public final String extraJson;
    /** The vless headerType query value ("" when absent). */
    public String headerType = "";
    /** The link's scheme: vless, hy2 or hysteria2. */
    public String protocol = "vless";
    /** The mtu query value as text ("" when absent). */
    public String mtu = "";

    /**
     * Twelve string arguments are passed to Intrinsics.checkNotNullParameter under their own names before assignment.
     * network, security and mode skip that step, which is why hashCode guards exactly those three.
     */
    public VlessNode(String name, String uuid, String host, int port, String sni, String pbk, String sid, String flow, String fp, String raw, String network, String security, String path, String hostHeader, String mode, String extraJson) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(sni, "sni");
        Intrinsics.checkNotNullParameter(pbk, "pbk");
        Intrinsics.checkNotNullParameter(sid, "sid");
        Intrinsics.checkNotNullParameter(flow, "flow");
        Intrinsics.checkNotNullParameter(fp, "fp");
        Intrinsics.checkNotNullParameter(raw, "raw");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(hostHeader, "hostHeader");
        Intrinsics.checkNotNullParameter(extraJson, "extraJson");
        this.name = name;
        this.uuid = uuid;
        this.host = host;
        this.port = port;
        this.sni = sni;
        this.pbk = pbk;
        this.sid = sid;
        this.flow = flow;
        this.fp = fp;
        this.fingerprint = fp;
        this.raw = raw;
        this.network = network;
        this.security = security;
        this.path = path;
        this.hostHeader = hostHeader;
        this.mode = mode;
        this.extraJson = extraJson;
    }

    /** The sixteen fields plus headerType, protocol (the link's scheme) and mtu. */
    public VlessNode(String name, String uuid, String host, int port, String sni, String pbk, String sid, String flow, String fp, String raw, String network, String security, String path, String hostHeader, String mode, String extraJson, String headerType, String protocol, String mtu) {
        this(name, uuid, host, port, sni, pbk, sid, flow, fp, raw, network, security, path, hostHeader, mode, extraJson);
        this.headerType = headerType == null ? "" : headerType;
        this.protocol = protocol == null ? "vless" : protocol;
        this.mtu = mtu == null ? "" : mtu;
    }

    /** The user id (uuid for vless, auth for hy2); Kotlin reads it as node.userId. */
    public String getUserId() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VlessNode)) return false;
        VlessNode vlessNode = (VlessNode) o;
        // Every field takes part, raw and name included, so two nodes with the same endpoint but
        // different names or raw text are unequal.
        return Intrinsics.areEqual(this.name, vlessNode.name) && Intrinsics.areEqual(this.uuid, vlessNode.uuid) && Intrinsics.areEqual(this.host, vlessNode.host) && this.port == vlessNode.port && Intrinsics.areEqual(this.sni, vlessNode.sni) && Intrinsics.areEqual(this.pbk, vlessNode.pbk) && Intrinsics.areEqual(this.sid, vlessNode.sid) && Intrinsics.areEqual(this.flow, vlessNode.flow) && Intrinsics.areEqual(this.fp, vlessNode.fp) && Intrinsics.areEqual(this.raw, vlessNode.raw) && Intrinsics.areEqual(this.network, vlessNode.network) && Intrinsics.areEqual(this.security, vlessNode.security) && Intrinsics.areEqual(this.path, vlessNode.path) && Intrinsics.areEqual(this.hostHeader, vlessNode.hostHeader) && Intrinsics.areEqual(this.mode, vlessNode.mode) && Intrinsics.areEqual(this.extraJson, vlessNode.extraJson);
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
