/*
 * Main-thread task posted on a main-looper Handler; kind chooses what it does with arg.
 * Kind 5 (UpdateTask, arg = RemoteVersion) tells the user that an update is being downloaded.
 * Kind 6 (UpdateManager.showToast, arg = String) shows the text as a long toast.
 * Kind 7 (UpdateDownloadTask, arg = Exception) shows the failure message, or a generic one.
 * Kind 8 (BootReceiver, arg = PendingResult) runs the deferred boot work, which finishes the result.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.Toast;

import app.vpn.RemoteVersion;

import com.raldarex.vpn.BootReceiver;

public final class DelayedBootTask implements Runnable {
    public final Context context;
    public final Object arg;
    public final int kind;

    public DelayedBootTask(Context context, Object arg, int kind) {
        this.context = context;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                RemoteVersion version = (RemoteVersion) arg;
                String name = version.versionName == null || version.versionName.trim().isEmpty()
                        ? String.valueOf(version.versionCode) : version.versionName;
                toast("Найдено обновление " + name + " — скачиваю…");
                return;
            }
            case 6:
                toast(String.valueOf(arg));
                return;
            case 7: {
                String message = arg instanceof Throwable ? ((Throwable) arg).getMessage() : null;
                toast(message == null || message.trim().isEmpty() ? "Не удалось скачать обновление" : message);
                return;
            }
            case 8:
                BootReceiver.runBootTasks(context, (BroadcastReceiver.PendingResult) arg);
                return;
            default:
                return;
        }
    }

    private void toast(String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
            // A toast must never break the caller's main-thread work.
        }
    }
}
