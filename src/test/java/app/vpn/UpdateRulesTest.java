/*
 * Checks the update path's two gates: whether a device is eligible for an offered version, and
 * which downloaded APKs are refused. eligible edits the shared manifest, clears any pending update
 * and runs UpdateTask on the calling thread, then reads the outcome from prefs. download serves
 * one APK from a second server instance, runs UpdateDownloadTask the same way and returns the
 * toast it leaves.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldarex.vpn.AppTestBase;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import stub.StubServer;
import updater.UpdateTask;

public class UpdateRulesTest extends AppTestBase {
    /** Runs the update check against a manifest offering code 2; true when the device was found eligible. */
    private boolean eligible(int rolloutPct, int forceCode) throws Exception {
        // Clearing the pending update first means a code 2 left by an earlier call cannot make the
        // result true.
        server.state().getJSONObject("update").put("version_code", 2).put("rollout_pct", rolloutPct).put("force_code", forceCode);
        SubscriptionManager.setPendingUpdate(app, "", "", 0);
        new UpdateTask(app, 3).run();
        return prefs().getInt("pending_update_code", 0) == 2;
    }

    /** Rollout: a force code above the installed 1 always wins; otherwise the device bucket (id hash % 100) must be below the percentage. */
    @Test
    public void rolloutBucketAndForcedCode() throws Exception {
        JSONObject offered = new JSONObject(server.state().getJSONObject("update").toString());
        prefs().edit().putBoolean("auto_update", false).commit();
        // Recomputes the device bucket. Masking with Integer.MAX_VALUE makes the hash
        // non-negative, so the remainder always falls in 0 to 99.
        int bucket = (SubscriptionManager.deviceIdProvider.getDeviceId(app).hashCode() & Integer.MAX_VALUE) % 100;
        try {
            // Traced cases: force 2 above the installed 1 wins even at 0 %, while force 1 does
            // not. A rollout equal to the bucket fails and bucket + 1 passes, so the bucket must
            // be strictly below. 250 passes for any bucket.
            assertTrue(eligible(0, 2));
            assertFalse(eligible(0, 1));
            assertFalse(eligible(bucket, 0));
            assertTrue(eligible(bucket + 1, 0));
            assertTrue(eligible(250, 0));
        } finally {
            server.state().put("update", offered);
        }
    }

    /**
     * Level 0 stores the entries uncompressed, so the archive size tracks the filler. Each named
     * entry holds three bytes, and the filler entry puts the archive above or below the size
     * limit.
     */
    private static byte[] zip(int filler, String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.setLevel(0);
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                z.write(new byte[]{1, 2, 3});
            }
            z.putNextEntry(new ZipEntry("assets/filler.bin"));
            z.write(new byte[filler]);
        }
        return out.toByteArray();
    }

    /** Downloads apk from a stand-in update server with the given manifest digest (null: the right one); returns the message shown. */
    private String download(byte[] apk, String sha) throws Exception {
        File file = File.createTempFile("offered", ".apk");
        File data = File.createTempFile("update", ".json");
        file.deleteOnExit();
        data.deleteOnExit();
        Files.write(file.toPath(), apk);
        // The manifest's apk entry points at the temp file, which the second server then serves at
        // the update path.
        Files.writeString(data.toPath(), new JSONObject().put("update", new JSONObject().put("apk", file.getAbsolutePath())).toString());
        StubServer s = StubServer.start(data, 0);
        String url = s.origin() + "/app/RALDAREX-VPN-TV.apk";
        // null means compute the real SHA-256 in hex. The empty string passes through as a missing
        // digest.
        if (sha == null) sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        try {
            // The task runs on this thread, and the server is stopped in finally even when the
            // task throws.
            new UpdateDownloadTask(app, 2, sha, List.of(url), true, false).run();
        } finally {
            s.stop();
        }
        // Every case records the mirror URL as pending_update, including those rejected
        // afterwards.
        assertEquals(url, prefs().getString("pending_update", ""));
        // Runs the posted main-thread work so the task's toast is shown before it is read.
        ShadowLooper.idleMainLooper();
        return toast();
    }

    /** APK checks: manifest digest present and equal, more than 15 MiB, classes.dex and AndroidManifest.xml inside. */
    @Test
    public void downloadedApkChecks() throws Exception {
        byte[] big = zip(16_000_000, "AndroidManifest.xml");
        // A 16 000 000-byte filler is above 15 MiB (15 728 640 bytes) and 200 000 is below it.
        // Each case breaks one rule: missing digest, wrong digest, too small, no classes.dex, no
        // manifest.
        assertEquals("В манифесте нет SHA256 — обновление отклонено", download(big, ""));
        assertEquals("Контрольная сумма APK не совпала — пробую другое зеркало", download(big, "0".repeat(64)));
        // startsWith is used because the message goes on to include the size.
        assertTrue(download(zip(200_000, "AndroidManifest.xml", "classes.dex"), null).startsWith("APK слишком маленький ("));
        assertEquals("В APK нет classes.dex", download(big, null));
        assertEquals("В APK нет манифеста", download(zip(16_000_000, "classes.dex"), null));
    }
}
