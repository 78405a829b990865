/*
 * Opens a document picker on long press with a list of MIME types ending in a catch-all, and shows
 * a message instead of crashing when launching the picker throws.
 */
package app.vpn;

import android.view.View;

import com.raldarex.vpn.TvActivity;

import kotlin.Result;
import kotlin.Unit;

/** Long-click listener that opens the file picker for importing a subscription. */
public final class FilePickLongClickListener implements View.OnLongClickListener {
    public final TvActivity activity;

    public FilePickLongClickListener(TvActivity receiver) {
        this.activity = receiver;
    }

    @Override
    public final boolean onLongClick(View view) {
        TvActivity a = this.activity;
        // Calling getClass here throws NullPointerException straight away if the activity is null.
        a.getClass();
        Object result;
        try {
            a.fileLauncher.launch(new String[]{
                "text/*",
                "application/json",
                "application/octet-stream",
                "application/x-raldarex-subscription",
                "*/*",
            });
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            // A failure from a0 is stored rather than rethrown, so the check below can report it
            // and the long press is still consumed.
            result = new Result.Failure(e);
        }
        if (result instanceof Result.Failure)
            a.showMessage("Не удалось открыть выбор файла");
        // Always reports the long press as handled, whether or not the picker opened.
        return true;
    }
}
