/*
 * The start command's launcher: it starts the home screen in its host, Robolectric, doing only the
 * host's part (Host.prepare), brings it to the front, lays its window out at 720×1280 and saves
 * what it shows as target/home.png. Run it with the README's start command.
 */
package com.calrivel.lan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
  @Test public void start() throws Exception {
    Host.prepare(RuntimeEnvironment.getApplication());
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    View window = home.getWindow().getDecorView();
    window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 720, 1280);
    Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/home.png")) {
      assertTrue(screen.compress(Bitmap.CompressFormat.PNG, 100, out));
    }
    home.finish();
  }
}
