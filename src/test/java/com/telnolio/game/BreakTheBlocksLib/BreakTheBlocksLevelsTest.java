/*
 * Exercises the board class without Android. A 72-character state string builds a board directly,
 * and hitBlock and getBlockState are checked against each kind of cell. setLevel is checked for
 * covering every block kind across the ten layouts and for wrapping round after the last one.
 */
package com.telnolio.game.BreakTheBlocksLib;

import static org.junit.Assert.*;

import org.junit.Test;

public class BreakTheBlocksLevelsTest
{
  // Row 0: empty, unbreakable, two hits, normal, fast ball; the rest empty.
  private static final String BOARD = ".X215..." + "........".repeat(8);

  private static BreakTheBlocksLevels board(String state)
  {
    BreakTheBlocksLevels levels = new BreakTheBlocksLevels();
    levels.setLevelStateString(state);
    return levels;
  }

  @Test
  public void hitBlockOutcomes()
  {
    BreakTheBlocksLevels levels = board(BOARD);

    assertEquals(-1, levels.hitBlock(0, 0));
    assertEquals(0, levels.hitBlock(1, 0));
    assertEquals(-1, levels.getBlockState(1, 0));
    assertEquals(2, levels.getBlockState(2, 0));
    assertEquals(2, levels.hitBlock(2, 0));
    assertEquals(1, levels.getBlockState(2, 0));
    // The second hit on the former two-hit block reports 1, like any normal block, because the
    // first hit turned it into '1'.
    assertEquals(1, levels.hitBlock(2, 0));
    assertEquals(0, levels.getBlockState(2, 0));
    assertEquals(1, levels.hitBlock(3, 0));
    assertEquals(0, levels.getBlockState(3, 0));
    assertEquals(1, levels.getBlockState(4, 0));
    // Before the hit, a power-up block reads as state 1 like a normal block. The hit returns its
    // digit, 5, and only then empties the cell.
    assertEquals(5, levels.hitBlock(4, 0));
    assertEquals(0, levels.getBlockState(4, 0));
  }

  @Test
  public void levelIsDoneWhenOnlyUnbreakableBlocksAreLeft()
  {
    BreakTheBlocksLevels levels = board(BOARD);
    levels.hitBlock(2, 0);
    levels.hitBlock(2, 0);
    levels.hitBlock(3, 0);
    // The unbreakable block in column 1 stays for good, so the board counts as done only once
    // column 4's block, the last breakable one, is gone.
    assertFalse(levels.isLevelDone());
    levels.hitBlock(4, 0);
    assertTrue(levels.isLevelDone());
  }

  @Test
  public void stateStringKeepsTheBoardAndItsHiddenPowerUps()
  {
    BreakTheBlocksLevels levels = new BreakTheBlocksLevels();
    levels.setLevel(1);
    // Level 1's first layout row is empty, so (0, 1) is the first cell of "11111111", a normal
    // block.
    levels.hitBlock(0, 1);

    BreakTheBlocksLevels restored = board(levels.getLevelStateString());
    assertEquals(levels.getLevelStateString(), restored.getLevelStateString());
    assertEquals(0, restored.getBlockState(0, 1));
    // Level 1's row 2 is "11181111", so column 3 hides bonus points. The state string must carry
    // that digit, not a plain '1'.
    assertEquals(8, restored.hitBlock(3, 2));
  }

  @Test
  public void levelsPastTheLastLayoutComeAgain()
  {
    StringBuilder all = new StringBuilder();
    BreakTheBlocksLevels levels = new BreakTheBlocksLevels();
    for (int n = 1; n <= 10; n++)
    {
      levels.setLevel(n);
      all.append(levels.getLevelStateString());
    }
    for (char kind : "12X345678".toCharArray())
    {
      assertTrue("a block of kind " + kind, all.indexOf(String.valueOf(kind)) >= 0);
    }

    levels.setLevel(11);
    // Level 11 wraps to layout index (11 - 1) % 10 = 0, which is level 1's board: the first 72
    // characters gathered. Level 12 wraps to index 1, the next 72.
    assertEquals(all.substring(0, 72), levels.getLevelStateString());
    levels.setLevel(12);
    assertEquals(all.substring(72, 144), levels.getLevelStateString());
  }
}
