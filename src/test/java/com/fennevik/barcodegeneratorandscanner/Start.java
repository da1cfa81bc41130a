package com.fennevik.barcodegeneratorandscanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.fennevik.barcodegeneratorandscanner.classes.Others;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The README's start command: launches the app from Splash in Robolectric, follows the screen
 * Splash opens, prints it with its visible texts and writes target/screenshot.png.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Showing: " + screen.getClass().getSimpleName() + "\n" + texts(root));
        Bitmap shot = Others.getBitMapFromView(root);
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
