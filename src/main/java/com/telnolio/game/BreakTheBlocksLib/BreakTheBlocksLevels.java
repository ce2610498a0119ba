package com.telnolio.game.BreakTheBlocksLib;

import java.util.Arrays;

/**
 * The level layouts and the blocks of the board in play, 8 columns by 9 rows. A cell is one
 * character: '.' no block, 'X' unbreakable, '1' normal, '2' two hits, '3' to '8' a normal block
 * hiding a power-up (3 short paddle, 4 long paddle, 5 fast ball, 6 slow ball, 7 extra life,
 * 8 bonus points). The state string is the board's 72 cells, row by row.
 */
public class BreakTheBlocksLevels
{
  private static final int COLUMNS = 8;
  private static final int ROWS = 9;

  // Rows from the top; rows not given are empty.
  private static final String[][] LEVELS = {
    { "........",
      "11111111",
      "11181111",
      "11111111",
      "11111711" },
    { "22222222",
      "11111111",
      "13111141",
      "11111111" },
    { "...22...",
      "..1111..",
      ".115611.",
      "11111111",
      ".111111." },
    { "1X1111X1",
      "12222221",
      "11311311",
      "12222221",
      "1X1111X1" },
    { "1.1.1.1.",
      ".2.2.2.2",
      "5.1.1.1.",
      ".1.1.1.6",
      "1.1.8.1." },
    { "2.2..2.2",
      "1.1..1.1",
      "1.7..4.1",
      "1.1..1.1",
      "X.X..X.X" },
    { "11111111",
      "12222221",
      "12111121",
      "12161121",
      "12222221",
      "XXX..XXX" },
    { "...11...",
      "..1221..",
      ".122221.",
      "12255221",
      ".122221.",
      "..1221..",
      "...11..." },
    { "22222222",
      "........",
      "11141111",
      "........",
      "11111811",
      "........",
      "X.X..X.X" },
    { "XXXXXXXX",
      "X222222X",
      "X213312X",
      "X211112X",
      "X222222X",
      "XX1..1XX" },
  };

  private char[] m_blocks = new char[COLUMNS * ROWS];

  /**
   * Lays out level levelNumber, counted from 1; past the last layout they come again in turn.
   */
  public void setLevel(int levelNumber)
  {
    String[] layout = LEVELS[(levelNumber - 1) % LEVELS.length];

    Arrays.fill(m_blocks, '.');
    for (int row = 0; row < layout.length; row++)
    {
      layout[row].getChars(0, COLUMNS, m_blocks, row * COLUMNS);
    }
  }

  /**
   * @return 0 no block, -1 unbreakable, 2 two hits left, 1 any other block.
   */
  public int getBlockState(int col, int row)
  {
    char block = m_blocks[row * COLUMNS + col];

    if (block == '.')
    {
      return (0);
    }
    if (block == 'X')
    {
      return (-1);
    }
    if (block == '2')
    {
      return (2);
    }
    return (1);
  }

  /**
   * @return -1 no block, 0 unbreakable, 2 first of two hits (it becomes a normal block), 1 a
   *         block broken, 3 to 8 a block broken that releases that power-up.
   */
  public int hitBlock(int col, int row)
  {
    int pos = row * COLUMNS + col;
    char block = m_blocks[pos];

    if (block == '.')
    {
      return (-1);
    }
    if (block == 'X')
    {
      return (0);
    }
    if (block == '2')
    {
      m_blocks[pos] = '1';
      return (2);
    }
    m_blocks[pos] = '.';
    return (block - '0');
  }

  /**
   * Unbreakable blocks do not count.
   */
  public boolean isLevelDone()
  {
    for (char block : m_blocks)
    {
      if (block != '.' && block != 'X')
      {
        return (false);
      }
    }
    return (true);
  }

  public String getLevelStateString()
  {
    return (new String(m_blocks));
  }

  public void setLevelStateString(String levelState)
  {
    m_blocks = levelState.toCharArray();
  }
}
