/*
 * Lists the categories NodeRanker.classify assigns to nodes. ServerComparator mode 0 falls back to
 * this declaration order for kinds missing from its preference list.
 */
package app.vpn;

public enum ServerKind {
    RALDAREX_O,
    RALDAREX_O2,
    RALDAREX_Q,
    RALDAREX_P,
    RALDAREX_F,
    CDN_DIRECT,
    RALDAREX_H,
    CF_EDGE,
    REALITY,
    XHTTP_REALITY,
    OTHER
}
