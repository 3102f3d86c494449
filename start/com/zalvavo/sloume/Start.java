package com.zalvavo.sloume;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: on a phone Android launches Main; here Robolectric is that host. It launches Main as
 * the launcher would on a landscape phone screen, lets the game loop run, and saves what the
 * screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // 2.4 s of play: the demo rally runs and "Touch to start" is in its visible half.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        View screen = main.findViewById(R.id.screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                                          Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }
}
