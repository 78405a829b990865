/*
 * Posted to UpdateManager.mainHandler by UpdateDownloadTask, it opens the install prompt for a
 * downloaded APK by calling UpdateManager.promptInstall with the file and the relaunch flag.
 */
package app.vpn;

import android.content.Context;

import java.io.File;

public final class ApkInstallTask implements Runnable {
    public final int mode;
    public final Context context;
    public final File apkFile;
    public final boolean relaunch;

    public ApkInstallTask(Context context, File apkFile, boolean relaunch, int mode) {
        this.mode = mode;
        this.context = context;
        this.apkFile = apkFile;
        this.relaunch = relaunch;
    }

    @Override
    public final void run() {
        final boolean relaunch = this.relaunch;
        final File apkFile = this.apkFile;
        final Context context = this.context;
        // Mode 0 comes from the reuse path and 1 from a fresh download, but both branches make the
        // same call, so mode does not change the result.
        switch(mode) {
            case 0:
                UpdateManager utils = UpdateManager.instance;
                UpdateManager.promptInstall(context, apkFile, relaunch);
                return;
            default:
                UpdateManager utils2 = UpdateManager.instance;
                UpdateManager.promptInstall(context, apkFile, relaunch);
                return;
        }
    }
}
