/*
 * Starts the control screen inside a test and saves a PNG of its whole window, using native
 * graphics so that drawing produces real pixels.
 */
package com.brinelio.pk.arduinobluetooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): launches ControlActivity through its lifecycle as the phone's
 * launcher would, and writes what the screen shows to target/control.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ControlActivity activity = Robolectric.setupActivity(ControlActivity.class);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setupActivity has already given
        // it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/control.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
