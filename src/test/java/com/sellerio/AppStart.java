/*
 * Starts the app's launcher activity under Robolectric with native drawing while AppServer runs,
 * lets about four seconds of main-looper time pass, then renders the window's decor view into a
 * PNG. launcher() reads the manifest at a path relative to the working directory and takes the
 * first activity that declares the LAUNCHER category. The server is stopped in finally, even when
 * starting or drawing fails.
 */
package com.sellerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import server.AppServer;

/**
 * The start (README): the launcher activity that the manifest names, run as Android would run it
 * (Robolectric is the host here), with the server stand-in running; the screen goes to
 * target/start.png. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer server = Helpers.startServer();
        try {
            Activity activity = Robolectric.buildActivity(launcher().asSubclass(Activity.class)).setup().get();
            // Forty steps of 100 ms of looper time, each followed by 25 ms of real sleep, so
            // delayed posts run and background network answers have real time to post back.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(25);
            }
            View root = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has width or height 0, so the window must have
            // been laid out by setup().
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The system property start.png, when set, replaces the default output path.
            File png = new File(System.getProperty("start.png", "target/start.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + activity.getClass().getName() + ", screen written to " + png);
        } finally {
            server.stop();
        }
    }

    private static Class<?> launcher() throws Exception {
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            NodeList categories = activity.getElementsByTagName("category");
            for (int j = 0; j < categories.getLength(); j++) {
                if ("android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttribute("android:name"))) {
                    String name = activity.getAttribute("android:name");
                    // A name starting with "." is relative to the package com.sellerio, as the
                    // manifest allows.
                    return Class.forName(name.startsWith(".") ? "com.sellerio" + name : name);
                }
            }
        }
        // Reached when no activity in the manifest declares the LAUNCHER category.
        throw new IllegalStateException("no launcher activity in the manifest");
    }
}
