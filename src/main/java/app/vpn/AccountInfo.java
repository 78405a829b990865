/*
 * What GET {base}/pay/account/<id> tells about the account (SubscriptionManager.parseAccountInfo).
 * fetchAccountInfo reads ok, ipLimit and devicesUsed; the other fields are kept as parsed.
 */
package app.vpn;

public final class AccountInfo {
    public final boolean ok;
    public final String name;
    public final long expires;
    public final int daysLeft;
    public final double usedGb;
    public final double trafficGb;
    public final boolean enabled;
    public final boolean live;
    public final boolean admin;
    public final String blockReason;
    public final int ipLimit;
    public final int devicesUsed;
    public final boolean hwidEnforce;
    public final String cabinetUrl;
    public final String plan;
    public final String planId;
    public final boolean trial;
    public final String error;

    public AccountInfo(boolean ok, String name, long expires, int daysLeft, double usedGb, double trafficGb, boolean enabled, boolean live, boolean admin, String blockReason, int ipLimit, int devicesUsed, boolean hwidEnforce, String cabinetUrl, String plan, String planId, boolean trial, String error) {
        this.ok = ok;
        this.name = name;
        this.expires = expires;
        this.daysLeft = daysLeft;
        this.usedGb = usedGb;
        this.trafficGb = trafficGb;
        this.enabled = enabled;
        this.live = live;
        this.admin = admin;
        this.blockReason = blockReason;
        this.ipLimit = ipLimit;
        this.devicesUsed = devicesUsed;
        this.hwidEnforce = hwidEnforce;
        this.cabinetUrl = cabinetUrl;
        this.plan = plan;
        this.planId = planId;
        this.trial = trial;
        this.error = error;
    }

    @Override
    public String toString() {
        return "AccountInfo(ok=" + ok + ", name=" + name + ", expires=" + expires + ", daysLeft=" + daysLeft
                + ", enabled=" + enabled + ", ipLimit=" + ipLimit + ", devicesUsed=" + devicesUsed
                + ", plan=" + plan + ", error=" + error + ")";
    }
}
