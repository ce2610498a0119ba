/*
 * Drives the whole game through its activity under Robolectric, as a player would. A game is saved
 * into the activity's shared preferences before launch. Touches, taps, menu picks and dialog
 * buttons follow, and results are read back from the game thread's private fields by reflection,
 * from drawn pixels, and from dialogs, toasts and started intents. The loop runs in real time on
 * its own thread, so checks on play poll with waitFor while pumping the main looper, and the
 * @After hook pauses the game so no loop outlives its test.
 */
package com.telnolio.game.BreakTheBlocksLib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs, driven through the activity as a player drives it: menus, touch, trackball, keys,
 * dialogs, pause and resume. The game loop runs in real time on its own thread. In a 480x800
 * window the game view is 480x750 under the 50 px banner: the table spans x 24 to 456, its blocks
 * are 54 x 30 from y 48, column 5's centre is x 321, and the paddle rests at x 240.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class BreakTheBlocksLibTest
{
  /**
   * Set by launch. After recreate, a test must refresh m_activity and m_view as well, or the
   * helpers keep reading the old game thread.
   */
  private ActivityController<BreakTheBlocksLib> m_controller;
  private BreakTheBlocksLib m_activity;
  private BreakTheBlocksView m_view;

  @After
  public void stopGameLoop()
  {
    // A test that fails before launch leaves m_view null.
    if (m_view != null)
    {
      m_view.pauseGame();
    }
  }

  // --- helpers --------------------------------------------------------------------------------

  private void launch()
  {
    // setup() runs create, start and resume, so the view and its game thread exist when this
    // returns.
    m_controller = Robolectric.buildActivity(BreakTheBlocksLib.class).setup();
    m_activity = m_controller.get();
    m_view = m_activity.findViewById(R.id.breaktheblocks);
    // Drawing here also proves the view was laid out, since createBitmap throws on a zero width or
    // height.
    draw();
  }

  private static SharedPreferences prefs()
  {
    // The file is named after the activity class; the keys written here are the ones the activity
    // loads on its next launch.
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences(BreakTheBlocksLib.class.getName(), Context.MODE_PRIVATE);
  }

  /** A saved game for the next launch: the board's rows from the top, the rest empty. */
  private static void savedGame(int level, int score, int lives, String... rows)
  {
    StringBuilder board = new StringBuilder();
    for (int i = 0; i < 9; i++)
    {
      // Each row is padded with dots and cut to 8 characters, so "" gives an empty row and
      // ".....1" puts a normal block in column 5. Nine rows give the 72 cells of the board.
      board.append(((i < rows.length ? rows[i] : "") + "........").substring(0, 8));
    }
    // commit() writes synchronously, so the values are stored before the next launch reads them.
    prefs().edit().putInt("m_levelNumber", level).putInt("m_score", score).putInt("m_lives", lives)
        .putString("m_levelState", board.toString()).commit();
  }

  /** Column 5 holds rows 6 to 8 as given; one far block keeps the level going. */
  private static void savedColumn(int score, int lives, String row6, String row7, String row8)
  {
    // This is level 1 with one normal block in the top-left corner. The five leading dots put each
    // given cell in column 5, straight above a ball released at x 321.
    savedGame(1, score, lives, "1", "", "", "", "", "", "....." + row6, "....." + row7, "....." + row8);
  }

  private Bitmap draw()
  {
    Bitmap bitmap = Bitmap.createBitmap(m_view.getWidth(), m_view.getHeight(), Bitmap.Config.ARGB_8888);
    m_view.draw(new Canvas(bitmap));
    return bitmap;
  }

  private static Object field(Object object, String name)
  {
    try
    {
      // getDeclaredField sees only fields declared on the runtime class itself, not inherited
      // ones. An unknown name fails the test as an AssertionError.
      Field f = object.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(object);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  /** A field of the game thread. */
  private Object game(String name)
  {
    // There are two hops: the view's m_breakTheBlocksThread, then the named field on that thread
    // object.
    return field(field(m_view, "m_breakTheBlocksThread"), name);
  }

  private BreakTheBlocksLevels board()
  {
    return (BreakTheBlocksLevels) game("m_breakTheBlocksLevel");
  }

  private String topBar()
  {
    return game("m_topMsg").toString();
  }

  /** The message drawn on the table. */
  private String message()
  {
    draw();
    return (String) game("m_doDrawMsg");
  }

  private int state()
  {
    return (Integer) game("m_gameState");
  }

  private void touch(int action, float x)
  {
    // Every touch is at y 300 on the table with event times of 0; the tests vary only the action
    // and x.
    m_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 300, 0));
  }

  private void doubleTap(float x)
  {
    // Two down/up pairs at one x. The tests use this to release the ball, and after a lost game to
    // start a new one.
    for (int i = 0; i < 2; i++)
    {
      touch(MotionEvent.ACTION_DOWN, x);
      touch(MotionEvent.ACTION_UP, x);
    }
  }

  private static void idle()
  {
    // Runs the main looper's pending tasks, so work posted there from other threads, such as
    // dialogs and toasts, actually happens.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    // The deadline is 20 seconds ahead in nanoTime, which is monotonic and unaffected by changes
    // to the wall clock.
    long deadline = System.nanoTime() + 20_000_000_000L;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
      // The main looper runs its tasks only when asked here, so the wait must pump it. Otherwise
      // UI work posted by the game thread would never happen.
      idle();
      Thread.sleep(5);
    }
  }

  private static MenuItem find(Menu menu, String title)
  {
    for (int i = 0; i < menu.size(); i++)
    {
      // String.valueOf turns a null title into "null" instead of throwing.
      if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
      {
        return menu.getItem(i);
      }
    }
    // Returns null when no title matches. select asserts against that, and demoFlavour relies on
    // it for an item that is not offered.
    return null;
  }

  /** Opens the options menu and picks the item at the end of the titles, through submenus. */
  private void select(String... titles)
  {
    // Opening the menu makes the activity build it, so the shadow can hand it back.
    m_activity.openOptionsMenu();
    Menu menu = shadowOf(m_activity).getOptionsMenu();
    MenuItem item = null;
    for (String title : titles)
    {
      item = find(menu, title);
      assertNotNull(title, item);
      // Each title is looked up in the previous item's submenu. For ("Sounds", "Sounds off"),
      // "Sounds" is found at the top and "Sounds off" inside it; the last item's submenu is null
      // and unused.
      menu = item.getSubMenu();
    }
    // The activity's handler is called directly with the found item rather than by clicking the
    // menu.
    m_activity.onOptionsItemSelected(item);
    idle();
  }

  private static AlertDialog dialog()
  {
    idle();
    // Idling first lets any posted show() run, so the latest dialog is the current one.
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  private static void click(int button)
  {
    dialog().getButton(button).performClick();
    // Idling after the click lets whatever the button posts, such as the next dialog, appear.
    idle();
  }

  private static String dialogMessage()
  {
    return String.valueOf(shadowOf(dialog()).getMessage());
  }

  private static boolean near(int pixel, int rgb)
  {
    // Each colour channel may differ by up to 11 and alpha is ignored, which absorbs anti-aliasing
    // and blending. For example, channel values of 0xF4 and 0xFF differ by 11 and still match.
    return Math.abs(Color.red(pixel) - Color.red(rgb)) < 12 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 12
        && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 12;
  }

  /** Launches the saved game, moves the paddle under column 5 and releases the ball there. */
  private void launchAndReleaseInColumn5()
  {
    launch();
    // The press moves the paddle, and the resting ball with it, to x 321 before the double tap
    // releases the ball.
    touch(MotionEvent.ACTION_DOWN, 321);
    doubleTap(321);
  }

  /** Loses the ball: release it at x 240, then move the paddle away while it flies. */
  private void missBall() throws InterruptedException
  {
    // Released at x 240, the ball climbs straight up. With the paddle moved to x 400, nothing is
    // under the ball when it comes down.
    doubleTap(240);
    touch(MotionEvent.ACTION_MOVE, 400);
    // With no lives left, the loss ends the game instead, so either state counts.
    waitFor("the ball to be lost", () -> state() == BreakTheBlocksThread.STATE_LOSE_BALL
        || state() == BreakTheBlocksThread.STATE_LOSE_LEVEL);
  }

  // --- the jobs -------------------------------------------------------------------------------

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void startShowsTheFirstScreen()
  {
    launch();
    Bitmap screen = draw();

    // The points come from the layout in the class comment. Level 1's second layout row has blocks
    // at y 78 to 108, and x 51, y 93 is the centre of its column-0 cell (x 24 to 78).
    assertTrue("level 1's orange block", near(screen.getPixel(51, 93), 0xFF7400));
    assertTrue("the ball", near(screen.getPixel(240, 515), 0xF4F4F4));
    assertTrue("the paddle", near(screen.getPixel(240, 539), 0x7FDBFF));
    assertTrue("the table's background", near(screen.getPixel(100, 450), 0x16244A));
    assertTrue("the finger area", near(screen.getPixel(240, 650), 0xC8C8C8));
    assertEquals("balls: 3  level: 1  score: 0", topBar());
    assertEquals("Ready", message());
    // The banner band must be shown at its 50 px height, which leaves the game view its 750 px.
    assertEquals(View.VISIBLE, m_activity.findViewById(R.id.adview).getVisibility());
    assertEquals(50, m_activity.findViewById(R.id.adview).getHeight());
  }

  @Test
  public void playBreaksBlocksAndScores() throws Exception
  {
    // Column 5 from the top holds an unbreakable block, a normal block, then a two-hit block,
    // which is the lowest and so is hit first.
    savedColumn(4700, 3, "X", "1", "2");
    launch();

    touch(MotionEvent.ACTION_DOWN, 321);
    assertEquals(321f, (Float) game("m_ballPosX"), 0f);
    doubleTap(321);

    // The first hit on the two-hit block adds 200: 4700 to 4900. Its cell then reads as a normal
    // block.
    waitFor("the two-hit block's first hit", () -> topBar().endsWith("score: 4900"));
    assertEquals(1, board().getBlockState(5, 8));
    // The second hit adds 100 and reaches 5000, and crossing that multiple adds a fourth ball.
    waitFor("a life at 5000", () -> topBar().equals("balls: 4  level: 1  score: 5000"));
    assertEquals(0, board().getBlockState(5, 8));
    waitFor("the normal block", () -> topBar().endsWith("score: 5100"));
    assertEquals(0, board().getBlockState(5, 7));
    // Up to the unbreakable block and back down: it stays and scores nothing.
    waitFor("the ball up", () -> (Float) game("m_ballPosY") < 280);
    waitFor("the ball down again", () -> (Float) game("m_ballPosY") > 400);
    assertEquals(-1, board().getBlockState(5, 6));
    assertTrue(topBar().endsWith("score: 5100"));
  }

  @Test
  public void powerUpIsCaught() throws Exception
  {
    // Only the bonus block is in column 5. Its 100 plus the bonus 1000 gives 1100.
    savedColumn(0, 3, ".", ".", "8");
    launchAndReleaseInColumn5();

    waitFor("the bonus", () -> topBar().endsWith("score: 1100"));
    assertEquals("Bonus points!", game("m_userMessage"));
  }

  @Test
  public void lostBallCostsALife() throws Exception
  {
    savedGame(1, 0, 3, "1.......");
    launch();
    missBall();

    assertEquals("Lost ball", message());
    assertTrue(topBar().startsWith("balls: 2 "));
  }

  @Test
  public void lostGameAsksForTheNameAndSavesTheScore() throws Exception
  {
    // With 0 lives saved, losing this ball ends the game.
    savedGame(2, 300, 0, "1.......");
    launch();
    missBall();

    // The lost game keeps its score on screen.
    assertEquals("Game over at level: 2, score: 300", message());
    assertEquals("balls: 0  level: 2  score: 300", topBar());
    // In this build, game over first shows the buy prompt. The negative button dismisses it and
    // leads on to the name entry.
    assertEquals("Thank you for playing BreakTheBlocks! Please consider buying the full version: no ads and no level limit.",
        dialogMessage());
    click(AlertDialog.BUTTON_NEGATIVE);

    assertEquals("score: 300\nEnter your name to save your score.", dialogMessage());
    EditText name = (EditText) shadowOf(dialog()).getView();
    name.setText("ann");
    click(AlertDialog.BUTTON_POSITIVE);
    // Saving the name opens the high-score list with the new entry first.
    assertEquals("(1) 300 - ann", String.valueOf(shadowOf(dialog()).getItems()[0]));

    // A double tap after game over starts a new game from the starting values.
    doubleTap(240);
    assertEquals("balls: 3  level: 1  score: 0", topBar());
  }

  @Test
  public void clearedBoardBringsTheNextLevelAndEveryThirdAnAd() throws Exception
  {
    // Level 3's only block sits in column 5, row 8, so one hit clears the board.
    savedGame(3, 0, 3, "", "", "", "", "", "", "", "", ".....1");
    launchAndReleaseInColumn5();

    waitFor("the next level", () -> state() == BreakTheBlocksThread.STATE_WIN_LEVEL);
    assertEquals("On to level 4!", message());
    assertEquals("balls: 3  level: 4  score: 100", topBar());
    // Level 4's layout starts "1X1111X1", so column 1 of row 0 is unbreakable.
    assertEquals(-1, board().getBlockState(1, 0)); // level 4's layout
    idle();
    // The test name ties the interstitial to level 3, the third; in this build it shows as a toast
    // reading "Ad".
    assertTrue(ShadowToast.showedToast("Ad"));
  }

  @Test
  public void menuNewGame()
  {
    // A saved level 4 with score and a single life must give way to level 1's starting values.
    savedGame(4, 500, 1, "11111111");
    launch();
    select("New game");

    assertEquals("balls: 3  level: 1  score: 0", topBar());
    BreakTheBlocksLevels level1 = new BreakTheBlocksLevels();
    level1.setLevel(1);
    assertEquals(level1.getLevelStateString(), board().getLevelStateString());
  }

  @Test
  public void menuHighScoresListsTheSavedScores() throws Exception
  {
    // Scores are written before launch as "name,score" lines, the format the store reads.
    try (FileOutputStream out = RuntimeEnvironment.getApplication()
        .openFileOutput("BreakTheBlocksScores.txt", Context.MODE_PRIVATE))
    {
      out.write("ann,300\nbob,500\n".getBytes(StandardCharsets.UTF_8));
    }
    launch();
    select("High scores");

    CharSequence[] rows = shadowOf(dialog()).getItems();
    // The list always has ten rows; unfilled places read "- empty -".
    assertEquals(10, rows.length);
    assertEquals("(1) 500 - bob", rows[0].toString());
    assertEquals("(2) 300 - ann", rows[1].toString());
    assertEquals("(3) - empty -", rows[2].toString());
    assertEquals("(10) - empty -", rows[9].toString());
  }

  @Test
  public void menuExitFinishes()
  {
    launch();
    select("Exit");
    assertTrue(m_activity.isFinishing());
  }

  @Test
  public void menuSoundsOffAndOn() throws Exception
  {
    launch();
    // The pool is taken before any toggling; the shadow records every resource it has played.
    SoundPool pool = (SoundPool) field(game("m_breakTheBlocksSounds"), "m_soundPool");

    select("Sounds", "Sounds off");
    doubleTap(240);
    assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.ball_release));
    // Pausing saves the preferences, so the stored flag is checked between pause and resume.
    m_controller.pause();
    assertFalse(prefs().getBoolean("m_bEnableSounds", true));
    m_controller.resume();

    select("Sounds", "Sounds on");
    doubleTap(240);
    assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ball_release));
  }

  @Test
  public void menuFullscreenIsKeptAcrossLaunches()
  {
    launch();
    select("Fullscreen", "On");
    assertNotEquals(0, m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Full teardown, so the next launch is a new activity that must restore fullscreen from what
    // was saved.
    m_controller.pause().stop().destroy();

    launch();
    assertNotEquals(0, m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    select("Fullscreen", "Off");
    assertEquals(0, m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  /** How far the released ball climbs in 400 ms. */
  private float climb() throws InterruptedException
  {
    // This is the resting height before release. After 400 ms of real time, the difference is how
    // far the ball has risen.
    float rest = (Float) game("m_ballPosY");
    doubleTap(240);
    Thread.sleep(400);
    return rest - (Float) game("m_ballPosY");
  }

  @Test
  public void menuDifficultySetsTheBallSpeedAndRestarts() throws Exception
  {
    savedGame(1, 700, 3, "1.......");
    launch();

    // Changing difficulty restarts the game, so the saved score of 700 drops to 0.
    select("Difficulty", "Easy");
    assertEquals("balls: 3  level: 1  score: 0", topBar());
    float easy = climb();
    select("Difficulty", "Hard");
    float hard = climb();
    // Both climbs get the same wall time. Hard must cover over 1.5 times Easy's distance, a margin
    // that tolerates timing jitter.
    assertTrue(easy + " then " + hard, hard > 1.5f * easy);

    m_controller.pause();
    assertEquals(BreakTheBlocksLib.DIFFICULTY_HARD, prefs().getInt("m_gameDifficulty", 0));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void menuFingerSizeSetsTheTouchArea()
  {
    launch();
    // At the default size, x 100, y 600 lies in the finger area. At 15% the same point is table.
    assertTrue(near(draw().getPixel(100, 600), 0xC8C8C8));

    select("Finger size", "15%");
    assertTrue(near(draw().getPixel(100, 600), 0x16244A));
    m_controller.pause();
    assertEquals(15, prefs().getInt("m_fingerRectPercent", 0));

    // The full version's 0%: the table reaches the bottom, and the demo has nowhere for its address.
    m_view.setFingerRectSize(BreakTheBlocksThread.FINGER_0);
    assertTrue(near(draw().getPixel(100, 740), 0x16244A));
  }

  @Test
  public void menuBuyFullVersionOpensTheStorePage()
  {
    launch();
    select("Buy full version");

    Intent intent = shadowOf(m_activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=com.breaktheblocks.gold", intent.getDataString());
  }

  private boolean fpsShown()
  {
    Bitmap screen = draw();
    // This is the table's top-left corner. Any pixel exactly equal to the FPS text's colour counts
    // as FPS shown.
    for (int y = 48; y < 80; y++)
    {
      for (int x = 24; x < 120; x++)
      {
        if (screen.getPixel(x, y) == 0xFFFF00FF)
        {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void menuShowFps()
  {
    launch();
    assertFalse(fpsShown());
    select("Show FPS", "On");
    assertTrue(fpsShown());
    select("Show FPS", "Off");
    assertFalse(fpsShown());
  }

  @Test
  public void rotationAndPauseKeepTheGame() throws Exception
  {
    launch();
    select("Difficulty", "Hard");
    select("Finger size", "15%");
    select("Sounds", "Sounds off");
    doubleTap(240);
    waitFor("a block", () -> topBar().endsWith("score: 100"));
    // Stopping the loop first keeps the board from changing while its state is copied.
    m_view.pauseGame();
    String boardState = board().getLevelStateString();

    // recreate destroys and rebuilds the activity as a rotation does, so the new activity and view
    // must be fetched again.
    m_controller.recreate();
    m_activity = m_controller.get();
    m_view = m_activity.findViewById(R.id.breaktheblocks);
    draw();
    assertEquals("balls: 3  level: 1  score: 100", topBar());
    assertEquals(boardState, board().getLevelStateString());
    // These are the settings chosen before the rebuild: Hard, 15% and sounds off.
    assertEquals(3, game("m_gameDifficulty"));
    assertEquals(15, game("m_fingerRectPercent"));
    assertEquals(false, game("m_bEnableSounds"));

    m_controller.pause().resume();
    assertEquals("balls: 3  level: 1  score: 100", topBar());
    assertEquals(boardState, board().getLevelStateString());
  }

  @Test
  public void pauseOnFocusSystemKeyAndMenu() throws Exception
  {
    launch();
    doubleTap(240);
    // Losing window focus pauses a running game.
    m_view.onWindowFocusChanged(false);
    assertEquals("Paused", message());

    // Each step below restarts play with a double tap, then checks that the next event leaves the
    // game paused: regaining focus, a volume key, and the options menu.
    doubleTap(240);
    m_view.onWindowFocusChanged(true);
    assertEquals(BreakTheBlocksThread.STATE_PAUSE, state());

    doubleTap(240);
    m_view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(BreakTheBlocksThread.STATE_PAUSE, state());

    doubleTap(240);
    select("Show FPS", "Off");
    assertEquals(BreakTheBlocksThread.STATE_PAUSE, state());
  }

  @Test
  public void demoFlavour()
  {
    launch();
    assertTrue(BreakTheBlocksLib.DEMO_BUILD);
    assertTrue(BreakTheBlocksLib.ANDROID_MARKET_BUILD);
    assertFalse(BreakTheBlocksLib.AMAZON_BUILD || BreakTheBlocksLib.KOREAN_BUILD);
    // In this flavour the rating view is hidden, and the finger-size submenu offers 5% but not 0%.
    assertEquals(View.GONE, m_activity.findViewById(R.id.rating_view).getVisibility());
    m_activity.openOptionsMenu();
    Menu fingerSizes = find(shadowOf(m_activity).getOptionsMenu(), "Finger size").getSubMenu();
    assertNotNull(find(fingerSizes, "5%"));
    assertNull(find(fingerSizes, "0%"));
  }

  // --- the rules the jobs rest on -------------------------------------------------------------

  @Test
  public void trackballAndDpadMoveThePaddleAndReleaseTheBall()
  {
    launch();
    // One trackball unit to the right moves the paddle from 240 to 288, 48 px, and the resting
    // ball follows it.
    m_view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 0f, 0));
    assertEquals(288, game("m_paddleCenterX"));
    assertEquals(288f, (Float) game("m_ballPosX"), 0f);
    // Releasing the trackball releases the ball.
    m_view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0));
    assertEquals(BreakTheBlocksThread.STATE_RUNNING, state());

    select("New game");
    KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
    // One D-pad press to the left moves the paddle 2 px, from 240 to 238. The key's release then
    // sets the ball running.
    m_view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left);
    assertEquals(238, game("m_paddleCenterX"));
    m_view.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.changeAction(left, KeyEvent.ACTION_UP));
    assertEquals(BreakTheBlocksThread.STATE_RUNNING, state());
  }

  @Test
  public void powerUpsTakeEffect() throws Exception
  {
    // The ball meets row 8 first, then rows 7 and 6: short paddle, fast ball, extra life. 1.25 and
    // 0.75 are exact in float, so == holds.
    savedColumn(0, 3, "7", "5", "3");
    launchAndReleaseInColumn5();
    waitFor("extra life, fast ball, short paddle", () -> (Integer) game("m_lives") == 4
        && (Float) game("m_ballSpeedModifier") == 1.25f && (Float) game("m_paddleWidthModifier") == 0.75f);
    // The first game's loop is stopped before the second launch replaces it.
    m_view.pauseGame();

    // Slow ball and long paddle; two normal blocks at 100 each give 200.
    savedColumn(0, 3, ".", "6", "4");
    launchAndReleaseInColumn5();
    waitFor("slow ball, long paddle", () -> topBar().endsWith("score: 200")
        && (Float) game("m_ballSpeedModifier") == 0.75f && (Float) game("m_paddleWidthModifier") == 1.25f);
  }

  @Test
  public void twoHitBlockReachingAMultipleOf5000AddsALife() throws Exception
  {
    // Here the two-hit block's first hit alone adds 200 and lands exactly on 5000, which still
    // adds a life.
    savedColumn(4800, 3, ".", ".", "2");
    launchAndReleaseInColumn5();
    waitFor("a life at 5000", () -> topBar().equals("balls: 4  level: 1  score: 5000"));
  }

  @Test
  public void demoEndsTheGameAfterLevel10() throws Exception
  {
    // Clearing level 10 ends the demo game instead of moving to level 11, with the same buy prompt
    // as a lost game.
    savedGame(10, 0, 3, "", "", "", "", "", "", "", "", ".....1");
    launchAndReleaseInColumn5();

    waitFor("the end", () -> state() == BreakTheBlocksThread.STATE_LOSE_LEVEL);
    assertTrue(dialogMessage().startsWith("Thank you for playing"));
  }

  @Test
  public void unknownDifficultyAndFingerSizeFallBack()
  {
    launch();
    select("Difficulty", "Hard");
    // 7 is no known difficulty. It falls back to Normal rather than keeping Hard.
    m_view.setGameDifficulty(7);
    assertEquals(BreakTheBlocksLib.DIFFICULTY_NORMAL, game("m_gameDifficulty"));

    select("Finger size", "15%");
    // 40 is no known size. It falls back to 25% rather than keeping 15%.
    m_view.setFingerRectSize(40);
    assertEquals(BreakTheBlocksThread.FINGER_25, game("m_fingerRectPercent"));
  }

  @Test
  public void pendingScoreEntryReopensWithItsScoreAfterRotation() throws Exception
  {
    savedGame(2, 300, 0, "1.......");
    launch();
    missBall();
    click(AlertDialog.BUTTON_NEGATIVE);

    m_controller.recreate();
    m_view = m_controller.get().findViewById(R.id.breaktheblocks);
    // After the rebuild, the sequence starts again at the buy prompt. Dismissing it brings back
    // the name entry, still holding 300.
    click(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("score: 300\nEnter your name to save your score.", dialogMessage());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void level5TakesTheFifthBackground()
  {
    // A saved level 5 should draw the table in level 5's background colour.
    savedGame(5, 0, 3, "1.......");
    launch();
    assertTrue(near(draw().getPixel(100, 450), 0x123A3A));
  }
}
