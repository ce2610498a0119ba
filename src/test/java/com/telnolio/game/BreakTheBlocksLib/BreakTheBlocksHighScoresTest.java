/*
 * Checks the high-score store through its public methods with Robolectric's application context:
 * entries come back as "score - name", highest first, and a new instance reads back what an
 * earlier one wrote to the scores file. A second case writes that file directly and shows that
 * loading stops at the first malformed line.
 */
package com.telnolio.game.BreakTheBlocksLib;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BreakTheBlocksHighScoresTest
{
  private final Context m_context = RuntimeEnvironment.getApplication();

  @Test
  public void highestFirstTiesKeepEveryNameAndTheFileKeepsThem()
  {
    BreakTheBlocksHighScores scores = new BreakTheBlocksHighScores(m_context);
    scores.addHighScore(100, "ann");
    scores.addHighScore(300, "bob");
    scores.addHighScore(100, "cid");

    // The two 100s show that ties keep both names, with the later entry ahead of the earlier one.
    assertEquals(Arrays.asList("300 - bob", "100 - cid", "100 - ann"), scores.getHighScoreList());
    // A fresh instance over the same context must load the same list from the file.
    assertEquals(scores.getHighScoreList(), new BreakTheBlocksHighScores(m_context).getHighScoreList());
  }

  @Test
  public void unreadableLineEndsLoadingAndKeepsTheLinesBefore() throws Exception
  {
    try (FileOutputStream out = m_context.openFileOutput("BreakTheBlocksScores.txt", Context.MODE_PRIVATE))
    {
      out.write("ann,300\nno score here\nbob,500\n".getBytes(StandardCharsets.UTF_8));
    }
    // Only ann survives: bob's line comes after the unreadable one, so it is never read, even
    // though its score is higher.
    assertEquals(Arrays.asList("300 - ann"), new BreakTheBlocksHighScores(m_context).getHighScoreList());
  }
}
