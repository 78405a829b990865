/*
 * Checks how pasted text, imported files, share links, phantom bundles and subscription responses
 * become links, nodes and bundles. Each test feeds literal input through Net, PhantomUriParser or
 * a TvActivity built by Robolectric, then compares the resulting fields, the URL field or the
 * toasts. The subscription test edits the shared server state for one fetch and restores it in a
 * finally block, so later tests see the original title and pause flag.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import com.raldarex.vpn.AppTestBase;
import com.raldarex.vpn.TvActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import net.Net;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules the import jobs rest on: finding a link, the share-link parsers and the subscription body. */
public class LinkParsingTest extends AppTestBase {
    /**
     * A reality link that fills every field the parser reads. vlessAndHy2LinksParse checks each of
     * them, and the phantom test reuses it as a transport, so any change here must be made in
     * those expected lists too.
     */
    static final String N1 = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:18443?type=tcp&security=reality"
            + "&sni=example.org&pbk=Xq3bJz0sTq6f1kYtP8m2c5W9rLhNvA4dE7uGiKoBpQs&sid=ab12&flow=xtls-rprx-vision&fp=chrome#Local-1";
    /**
     * The parse asserts that hy2 implies security tls, that peer becomes the sni, that mtu is kept
     * as the string "1250", and that the password lands in uuid.
     */
    static final String HY2 = "hy2://pass@127.0.0.1:18444?peer=p.test&mtu=1250";

    Uri file(String text) throws Exception {
        File f = File.createTempFile("import", ".txt", app.getCacheDir());
        Files.writeString(f.toPath(), text);
        return Uri.fromFile(f);
    }

    /**
     * Only IllegalArgumentException counts as a rejection. Any other exception propagates and
     * fails the test, and a normal return fails with "accepted".
     */
    static void fails(Runnable r) {
        try {
            r.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            // rejected as it should be
        }
    }

    @Test
    public void pastedTextGivesFirstLinkOrKey() {
        // The guillemets around the link and the final period are not taken as part of it.
        assertEquals(N1, Net.extractLink("Ваш ключ: «" + N1 + "»."));
        // The BOM and leading spaces are skipped, the link ends at ")", and only the first link is
        // returned even though a vless line follows.
        assertEquals("https://localhost/sub/abc", Net.extractLink("\uFEFF  https://localhost/sub/abc)\nvless://x@h:1"));
        // Text with no link yields the empty string, not null.
        assertEquals("", Net.extractLink("просто текст"));
    }

    /** JSON (after a BOM), text lines with #profile-title, a /sub/ link inside prose, and a file with no link. */
    @Test
    public void importedFileGivesLinkAndTitle() throws Exception {
        // One activity serves all four imports, so the test can check that a failed import leaves
        // the previous link in the field.
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        // The url field of the JSON gives the link, and the name is trimmed before it appears in
        // the toast as "Файл: Дом".
        a.importFile(file("\uFEFF{\"url\":\"" + N1 + "\",\"name\":\" Дом \"}"));
        assertEquals(N1, a.binding.urlInput.getText().toString());
        assertTrue(ShadowToast.showedToast("Файл: Дом"));
        // The #profile-title line gives the title and "# note" is ignored. The first /sub/ link
        // wins and is cut at ")".
        a.importFile(file("#profile-title: Офис\n# note\nhttp://127.0.0.1:1/sub/tok1) ok\nhttp://127.0.0.1:1/sub/tok2"));
        assertEquals("http://127.0.0.1:1/sub/tok1", a.binding.urlInput.getText().toString());
        assertTrue(ShadowToast.showedToast("Файл: Офис"));
        // The link is glued to the prose after a colon and followed by a period, and both are
        // stripped.
        a.importFile(file("Ссылка для ТВ:https://127.0.0.1:1/sub/tok3."));
        assertEquals("https://127.0.0.1:1/sub/tok3", a.binding.urlInput.getText().toString());
        // A JSON object with only a title has no link. The toast reports this, and the field keeps
        // tok3 from the previous import.
        a.importFile(file("{\"title\":\"Пусто\"}\n"));
        assertEquals("В файле нет ссылки подписки", ShadowToast.getTextOfLatestToast());
        assertEquals("https://127.0.0.1:1/sub/tok3", a.binding.urlInput.getText().toString());
        // the load the first file started ends here, not in the next test
        waitFor("the first file's load", () -> !a.connecting);
    }

    /** The harmless mistake: a blank file opened with VIEW is refused and nothing is loaded. */
    @Test
    public void blankFileIsRefused() throws Exception {
        // A file of only spaces, tabs and newlines counts as blank. The intent is passed at build
        // time, so the activity handles it during setup.
        Intent view = new Intent(Intent.ACTION_VIEW, file(" \n\t\n"));
        TvActivity a = Robolectric.buildActivity(TvActivity.class, view).setup().get();
        assertEquals("Файл пуст", ShadowToast.getTextOfLatestToast());
        assertFalse(a.connecting);
        assertEquals("", a.binding.urlInput.getText().toString());
    }

    @Test
    public void vlessAndHy2LinksParse() {
        VlessNode n = Net.parseVlessUrl(N1);
        // All fields are compared as one list, so a mismatch shows every value at once. The name
        // comes from the fragment, and raw keeps the whole link.
        assertEquals(List.of("Local-1", "11111111-2222-3333-4444-555555555555", "127.0.0.1", "example.org", "ab12",
                "xtls-rprx-vision", "chrome", "reality", "tcp", "vless", N1),
                List.of(n.name, n.uuid, n.host, n.sni, n.sid, n.flow, n.fp, n.security, n.network, n.protocol, n.raw));
        assertEquals(18443, n.port);
        // The bracketed IPv6 host comes back without brackets. The path and the fragment are
        // percent-decoded, giving "/ws" and "Дом", and the host parameter is stored as hostHeader.
        VlessNode ws = Net.parseVlessUrl("vless://id@[::1]:8443?type=ws&path=%2Fws&host=cdn.test&security=tls#%D0%94%D0%BE%D0%BC");
        assertEquals(List.of("::1", "/ws", "cdn.test", "Дом"), List.of(ws.host, ws.path, ws.hostHeader, ws.name));
        assertEquals(8443, ws.port);
        // With no port the parser uses 443, and for grpc the serviceName is stored in path.
        VlessNode grpc = Net.parseVlessUrl("vless://id@example.org?type=grpc&serviceName=svc");
        assertEquals(443, grpc.port);
        assertEquals("svc", grpc.path);
        VlessNode hy2 = Net.parseVlessUrl(HY2);
        assertEquals(List.of("hy2", "tls", "p.test", "1250", "pass"), List.of(hy2.protocol, hy2.security, hy2.sni, hy2.mtu, hy2.uuid));
        // A link with no user id, a port above 65535 and an unsupported scheme are each rejected
        // with IllegalArgumentException.
        fails(() -> Net.parseVlessUrl("vless://127.0.0.1:443"));
        fails(() -> Net.parseVlessUrl("vless://id@h:99999"));
        fails(() -> Net.parseVlessUrl("trojan://id@h:1"));
    }

    /**
     * Encodes the JSON as UTF-8 with URL-safe base64 and no padding, then appends the tail
     * verbatim, for example a "#name" fragment.
     */
    static String phantom(String json, String tail) {
        return "raldarex-phantom://" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8)) + tail;
    }

    @Test
    public void phantomLinkGivesTransportsInOrder() throws Exception {
        // The cdn_direct URI has neither id nor host, so it cannot parse. The results show it is
        // dropped rather than failing the whole link.
        JSONObject uris = new JSONObject().put("reality", N1).put("hy2", HY2).put("cdn_direct", "vless://@:1");
        // The order lists an unknown key "x", the unparseable cdn_direct and reality twice. The
        // result keeps only reality then hy2, each once, named as the decoded fragment plus " · "
        // plus the key.
        String ordered = new JSONObject().put("v", 1).put("uris", uris)
                .put("order", new org.json.JSONArray(List.of("x", "reality", "cdn_direct", "hy2", "reality"))).toString();
        List<VlessNode> nodes = PhantomUriParser.parse(phantom(ordered, "#%D0%9C%D0%BE%D0%B9%20VPN"));
        assertEquals(2, nodes.size());
        assertEquals("Мой VPN · reality", nodes.get(0).name);
        assertEquals(N1, nodes.get(0).raw);
        assertEquals("Мой VPN · hy2", nodes.get(1).name);
        assertEquals("hy2", nodes.get(1).protocol);
        // With no order and no fragment the prefix is "Phantom", and the default order puts hy2
        // before reality.
        List<VlessNode> byDefault = PhantomUriParser.parse(phantom(new JSONObject().put("uris", uris).toString(), ""));
        assertEquals("Phantom · hy2", byDefault.get(0).name);
        assertEquals("Phantom · reality", byDefault.get(1).name);
        // a standard base64 blob may hold a slash, and is read whole
        String std = Base64.getEncoder().encodeToString(new JSONObject().put("uris", uris).put("note", "?????")
                .toString().getBytes(StandardCharsets.UTF_8));
        // This checks the premise of the test: the note makes the standard-alphabet encoding
        // contain "/", so the parser must read past a slash rather than stop at it.
        assertTrue(std.contains("/"));
        assertEquals("Phantom · hy2", PhantomUriParser.parse("raldarex-phantom://" + std).get(0).name);
        // Rejected cases: a bundle with no uris, and one whose only URI does not parse.
        fails(() -> PhantomUriParser.parse(phantom("{\"v\":1}", "")));
        fails(() -> PhantomUriParser.parse(phantom("{\"uris\":{\"a\":\"vless://@:1\"}}", "")));
    }

    /** Plain and base64 bodies give the same servers; the headers fill the bundle; an error body is the message. */
    @Test
    public void subscriptionBodyAndHeadersGiveBundle() throws Exception {
        // The subscription with token abcdefgh12 is part of the test server's state.
        String url = server.origin() + "/sub/abcdefgh12";
        SubscriptionBundle plain = Net.fetchSubscription(app, url);
        // This is the live first subscription in the server state. Title and paused are changed
        // only for the b64 fetch and restored in finally even if the fetch throws, so the plain
        // values asserted below and in later tests hold.
        JSONObject s = server.state().getJSONArray("subscriptions").getJSONObject(0);
        s.put("title", "Домашняя").put("paused", true);
        SubscriptionBundle b64;
        try {
            b64 = Net.fetchSubscription(app, url + "?b64=1");
        } finally {
            s.put("title", "Raldarex Test").put("paused", false);
        }
        assertEquals(2, plain.nodes.size());
        for (int i = 0; i < 2; i++) {
            // The same raw links in the same order show that the base64 body decodes to the same
            // servers as the plain one.
            assertEquals(((VlessNode) plain.nodes.get(i)).raw, ((VlessNode) b64.nodes.get(i)).raw);
        }
        // The usage headers come through as raw numbers: 1073741824 is 1 GiB used and 107374182400
        // is 100 GiB total.
        assertEquals(List.of(2000000000L, 1073741824L, 107374182400L), List.of(plain.expireAt, plain.usedBytes, plain.totalBytes));
        assertEquals(List.of("Raldarex Test", "http://127.0.0.1/support", "http://127.0.0.1/app/cabinet"),
                List.of(plain.profileTitle, plain.supportUrl, plain.cabinetUrl));
        assertTrue(plain.fromHttp && !plain.paused);
        assertEquals("Домашняя", b64.profileTitle);
        assertTrue(b64.paused);
        try {
            // For an unknown token, the exception message is the server's error text.
            Net.fetchSubscription(app, server.origin() + "/sub/unknown123");
            fail("no error");
        } catch (Exception e) {
            assertEquals("Подписка не найдена", e.getMessage());
        }
    }
}
