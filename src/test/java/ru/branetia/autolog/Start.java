package ru.branetia.autolog;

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
 * Starts the app under Robolectric as Android would: the launcher activity with the real Application
 * class on a fresh database, then writes a picture of its window to target/start.png.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Run by hand only, not with the test suite, so the Picasso provider is registered here the
     * same way setUp does it in the test classes.
     */
    @Test
    public void start() throws Exception {
        // The host's part that Robolectric leaves out: it creates no manifest content provider.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "ru.branetia.autolog.com.squareup.picasso");
        // setup() takes the activity through create, start, resume and visible, so the window is
        // laid out. Without it the decor view is 0×0, and Bitmap.createBitmap refuses a zero size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
