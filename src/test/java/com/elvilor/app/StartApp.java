/*
 * Runs the app once as a whole rather than checking anything. It starts the StubServer, builds the
 * launcher activity AdapterCylinder2, and waits up to 20 seconds for it to start the next screen,
 * then builds MainActivity from that intent. The text of each screen is printed. Once the view
 * R.id.my_luciferous appears, the main screen's decor view is drawn into a bitmap and saved as
 * target/main-screen.png. NATIVE graphics mode makes the drawing give real pixels.
 */
package com.elvilor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test of the default run (`mvn test -Dtest=StartApp`): starts the stub server,
 * launches the launcher activity, runs the main looper until the main screen shows its lists,
 * prints what that screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        final ActivityController<AdapterCylinder2> splash = Robolectric.buildActivity(AdapterCylinder2.class).setup();
        System.out.println("== " + splash.get().getClass().getSimpleName());
        System.out.print(AppTestSupport.screenText(splash.get().getWindow().getDecorView()));
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; the wait ends once the
        // launcher has started another activity.
        AppTestSupport.waitUntil("the main screen", 20000, () -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible();
        final View root = main.get().getWindow().getDecorView();
        // Waits up to 20 seconds, because the list is added only after the screen's own loading
        // has run.
        AppTestSupport.waitUntil("the search list", 20000, () -> root.findViewById(R.id.my_luciferous) != null);
        System.out.println("== " + main.get().getClass().getSimpleName());
        System.out.print(AppTestSupport.screenText(root));

        // The size comes from the laid-out decor view that visible() attached; a width or height
        // of 0 would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }
}
