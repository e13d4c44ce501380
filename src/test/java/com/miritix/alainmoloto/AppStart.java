/*
 * A Robolectric test that finds every activity the package manager lists for MAIN/LAUNCHER in this
 * package and starts each one through its full lifecycle. For each activity it prints the visible
 * text tree to standard output and draws the decor view into a PNG. A Device supplies services and
 * media info, and the settle calls let asynchronous work finish before the capture.
 */
package com.miritix.alainmoloto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, run by the README's run command: launches each launcher screen of the
 * manifest as a launcher does, prints the texts it shows and writes a picture of it to
 * target/screens/. It starts the stand-in media server on port 8000 unless one already runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Null means the port stayed taken, so the server already running is used and nothing is
        // stopped at the end.
        MediaServer server = Device.serveOn8000();
        Device device = new Device();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName,
                    info.activityInfo.name);
            // The cast is unchecked because the class name comes from the manifest at run time.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(info.activityInfo.name), intent)
                    .setup().get();
            device.settle();
            // Rebuilding the options menu after the first settle makes it reflect what the
            // activity set up while settling. The second settle runs whatever the rebuild
            // triggers.
            activity.invalidateOptionsMenu();
            device.settle();

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + info.activityInfo.name);
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(screens, activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("-> " + png);
        }
        if (null != server) {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped. Empty
        // TextViews print nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
