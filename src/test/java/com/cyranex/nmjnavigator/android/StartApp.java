package com.cyranex.nmjnavigator.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import standin.PlayerStandIn;
import standin.TwitterStandIn;

/**
 * The README's start command (not part of the test run): a second player stand-in on 127.0.0.2
 * and the Twitter stand-in beside the one on 127.0.0.1, then the app launched as its users do. It
 * lets the screen settle, prints the texts it shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTestBase
{
    @Test
    public void start() throws Exception
    {
        PlayerStandIn second = PlayerStandIn.start(NET + ".2", Paths.get("stubs/player-library.txt"));
        second.setName("Bedroom Player");
        TwitterStandIn twitter = TwitterStandIn.start();
        try
        {
            launch();
            long end = System.currentTimeMillis() + Long.getLong("settle", 12000);
            while (System.currentTimeMillis() < end)
            {
                idle();
                Thread.sleep(50);
            }
            System.out.println("Screen texts:");
            for (String text : screenTexts())
                System.out.println("  " + text);
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View window : windows())
                if (window.isShown())
                {
                    int[] at = new int[2];
                    window.getLocationOnScreen(at);
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    window.draw(canvas);
                    canvas.restore();
                }
            try (FileOutputStream out = new FileOutputStream("target/screen.png"))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        }
        finally
        {
            twitter.stop();
            second.stop();
        }
    }
}
