/*
 * What GET {base}/pay/account/<id> tells about the account (SubscriptionManager.parseAccountInfo).
 * fetchAccountInfo reads ok, ipLimit and devicesUsed; the other values are not kept.
 */
package app.vpn;

public final class AccountInfo {
    public final boolean ok;
    public final int ipLimit;
    public final int devicesUsed;

    public AccountInfo(boolean ok, String name, long expires, int daysLeft, double usedGb, double trafficGb, boolean enabled, boolean live, boolean admin, String blockReason, int ipLimit, int devicesUsed, boolean hwidEnforce, String cabinetUrl, String plan, String planId, boolean trial, String error) {
        this.ok = ok;
        this.ipLimit = ipLimit;
        this.devicesUsed = devicesUsed;
    }
}
