/*
 * Renders a picture of a freshly started ImeHarness. The editor's root view is drawn into an ARGB
 * bitmap of its own size, then the IME window's decor view is drawn over it, shifted down so the
 * two bottoms line up, and the result is written as a PNG. The NATIVE graphics mode is what makes
 * Robolectric draw real pixels onto the canvas.
 */
package com.motorola.inputmethod.stroke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: the switcher stand-in loads StrokeIME on an editor, and a picture of the screen (the
 * editor with the IME window over its lower part) goes to target/start.png.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws IOException {
        ImeHarness ime = ImeHarness.start();

        View editor = ime.editor().getRootView();
        View window = ime.imeWindow();
        Bitmap screen = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        editor.draw(canvas);
        // The IME window sits at the bottom of the screen.
        canvas.translate(0, editor.getHeight() - window.getHeight());
        window.draw(canvas);

        // The path is relative to the working directory, and the target directory must already
        // exist, or FileOutputStream throws.
        File out = new File("target/start.png");
        try (OutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("The editor and the IME window are drawn in " + out.getAbsolutePath());
    }
}
