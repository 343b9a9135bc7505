/*
 * Robolectric's native graphics mode makes draw() paint real pixels into the bitmap. The single
 * test prints the activity's own texts even when the app has already asked for another screen,
 * because that screen is never launched. A showing dialog is drawn over the screen, centered,
 * since it lives in its own window.
 */
package com.zaltefen.cyberscript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaltefen.cyberscript.activities.CyberFinal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches CyberFinal against the stand-in server, lets it settle on its
 * first screen, prints the texts it shows (an open dialog's too) and saves target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        CyberFinal activity = Robolectric.buildActivity(CyberFinal.class).setup().get();
        // Either a showing dialog or a requested next screen ends the wait. The next screen is not
        // opened, so the texts below are still CyberFinal's.
        waitUntil("the first screen", () -> (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
                || shadowOf(activity).peekNextStartedActivity() != null);
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts(screen))
            System.out.println("  " + text);
        // Sized to the decor view's laid-out width and height, so the PNG matches the screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            for (String text : texts(dialog))
                System.out.println("  " + text);
            View dialogView = dialog.getWindow().getDecorView();
            // Centers the dialog by moving the canvas half the size difference each way: a 400×300
            // dialog on a 480×800 screen moves 40 right and 250 down.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory, and FileOutputStream needs the target
        // folder to exist already.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
