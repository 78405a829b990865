/*
 * Boots the TV launcher activity under Robolectric and hands it a subscription link on the test
 * server's port. It waits until the activity stops connecting, then lays out the root view once.
 * The text dump and the rendered bitmap both read that same laid-out tree.
 */
package com.raldarex.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): RaldarexApp and the launcher TvActivity in Robolectric, pointed at the stand-ins,
 * with the stand-in subscription loaded; prints what the main screen shows and writes target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h1600dp-mdpi")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        a.submit("http://localhost:" + server.getPort() + "/sub/abcdefgh12", false, false);
        waitFor("the subscription", () -> !a.connecting);
        View root = a.binding.root;
        // Width is exactly 960 and height at most 1600, so the picture is as tall as the content,
        // up to that cap; with mdpi, dp and pixels match.
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Paints an opaque dark background first, so areas the views leave transparent do not come
        // out transparent in the PNG.
        bitmap.eraseColor(0xFF101218);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }

    private static void print(View v) {
        // A hidden or gone view is skipped together with its whole subtree, so text inside an
        // invisible parent is never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("| " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
