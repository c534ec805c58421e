package com.renreria.mate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (see README): Robolectric as the host creates MateApp from the manifest, launches the launcher
 * activity as Android's launcher would, lets the splash pass, follows the route the app takes and saves a PNG of
 * each screen under target/screens/. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(MateTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws IOException, ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName());
        for (int screen = 1; intent != null && screen <= 2; screen++) {
            Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            File png = save(activity, screen);
            System.out.println("Screen " + screen + ": " + activity.getClass().getName() + " -> " + png);
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                System.out.println("The app routed to " + intent.getComponent().getClassName());
            }
        }
    }

    private static File save(Activity activity, int screen) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"),
                screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
