/*
 * Launches the game's activity in a Robolectric run with native graphics on a 480x800 mdpi screen,
 * as a launcher would, then lays out and draws the whole window into an image written to
 * target/screen.png. The one test asserts nothing: it passes as long as launching, drawing and
 * writing throw no exception.
 */
package com.telnolio.game.BreakTheBlocksLib;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host here. It launches BreakTheBlocksLib as the launcher does,
 * lays the window out at 480x800, draws it and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class BreakTheBlocksStart
{
  @Test
  public void start() throws Exception
  {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setComponent(new ComponentName("com.telnolio.game.BreakTheBlocks", BreakTheBlocksLib.class.getName()));
    // setup() takes the activity through create, start and resume before get() returns it.
    BreakTheBlocksLib activity = Robolectric.buildActivity(BreakTheBlocksLib.class, intent).setup().get();

    View root = activity.getWindow().getDecorView();
    // Measuring and laying out by hand with exact sizes gives the decor view the full 480x800
    // bounds before it draws into a bitmap of the same size.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));

    try (FileOutputStream out = new FileOutputStream("target/screen.png"))
    {
      // Quality is ignored for PNG, which is lossless; try-with-resources closes the stream even
      // if compress throws.
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
