/*
 * Hosts the game's BreakTheBlocksView and ties it to the activity lifecycle, the options menu, ads
 * and saved preferences. onCreate publishes the instance in a static field, which getInstance and
 * postRefreshScreen expose to other game classes. It then derives the demo and store flags from
 * the package name, builds the layout, and restores the game from the Bundle or from preferences.
 * onPause writes the fullscreen choice and the game state to the activity's preferences, and
 * onResume reads them back. Menu choices pause the game and then pass the setting to the view.
 */
package com.telnolio.game.BreakTheBlocksLib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.heyzap.sdk.HeyzapLib;
import com.heyzap.sdk.ads.HeyzapAds;

public class BreakTheBlocksLib extends Activity
{

  private BreakTheBlocksView m_breakTheBlocksView;
  private static BreakTheBlocksLib s_singleton = null;

  public static final boolean ENABLE_TRACING = false;
  public static final int DIFFICULTY_EASY = 1;
  public static final int DIFFICULTY_NORMAL = 2;
  public static final int DIFFICULTY_HARD = 3;

  // Used for saving state to disk
  private static final String KEY_FULLSCREEN = "m_bUseFullscreen";
  private static final String KEY_LAUNCH_COUNT = "m_launchCount";

  // Menu item Ids
  private static final int MENU_GROUP_NONE = 0;

  private static final int MENU_NEW_GAME = Menu.FIRST;
  private static final int MENU_EXIT_GAME = Menu.FIRST + 1;

  private static final int MENU_SOUNDS = Menu.FIRST + 3;
  private static final int MENU_ENABLE_SOUNDS = Menu.FIRST + 6;
  private static final int MENU_DISABLE_SOUNDS = Menu.FIRST + 7;
  private static final int MENU_HIGH_SCORES = Menu.FIRST + 8;

  private static final int MENU_FULLSCREEN = Menu.FIRST + 9;
  private static final int MENU_FULLSCREEN_ON = Menu.FIRST + 10;
  private static final int MENU_FULLSCREEN_OFF = Menu.FIRST + 11;
  private static final int MENU_DIFFICULTY = Menu.FIRST + 12;
  private static final int MENU_DIFFICULTY_EASY = Menu.FIRST + 13;
  private static final int MENU_DIFFICULTY_NORMAL = Menu.FIRST + 14;
  private static final int MENU_DIFFICULTY_HARD = Menu.FIRST + 15;
  private static final int MENU_FINGER_SIZE = Menu.FIRST + 16;
  private static final int MENU_FINGER_SIZE_0 = Menu.FIRST + 17;
  private static final int MENU_FINGER_SIZE_5 = Menu.FIRST + 18;
  private static final int MENU_FINGER_SIZE_15 = Menu.FIRST + 19;
  private static final int MENU_FINGER_SIZE_25 = Menu.FIRST + 20;
  private static final int MENU_BUY_FULL_VERSION = Menu.FIRST + 21;
  private static final int MENU_SHOW_FPS = Menu.FIRST + 22;
  private static final int MENU_SHOW_FPS_ON = Menu.FIRST + 23;
  private static final int MENU_SHOW_FPS_OFF = Menu.FIRST + 24;

  /**
   * Public mutable flags that each onCreate rewrites; getUpsellIntent and the menu read them, so
   * before the first onCreate they hold only these defaults.
   */
  public static boolean AMAZON_BUILD = false;
  public static boolean KOREAN_BUILD = false;
  public static boolean ANDROID_MARKET_BUILD = true;
  public static boolean DEMO_BUILD = true;
  public static boolean SHOW_FPS = false;

  private ImageView m_ratingsView;
  private AdView m_adView;
  private boolean m_bUseFullscreen;

  // onCreate
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Set early: code that calls getInstance, such as sound loading, gets null until this runs and
    // after onDestroy.
    s_singleton = this;

    HeyzapLib.load(this, false);
    HeyzapAds.start(this);

    String packageName = getPackageName();
    // Any package name containing "gold" counts as the full version; every other name is a demo
    // build, which shows ads and the buy option.
    DEMO_BUILD = !(packageName.contains("gold"));

    // Checked in order, so a name that holds both markers is treated as the first match; exactly
    // one of the three store flags ends up true.
    if (packageName.contains("Amazon"))
    {
      AMAZON_BUILD = true;
      ANDROID_MARKET_BUILD = false;
      KOREAN_BUILD = false;
    }
    else if (packageName.contains("Korean"))
    {
      AMAZON_BUILD = false;
      ANDROID_MARKET_BUILD = false;
      KOREAN_BUILD = true;
    }
    else
    {
      AMAZON_BUILD = false;
      ANDROID_MARKET_BUILD = true;
      KOREAN_BUILD = false;
    }

    // Defaults to windowed when nothing has been saved yet.
    m_bUseFullscreen = (getPreferences(MODE_PRIVATE)).getBoolean(KEY_FULLSCREEN, false);
    updateFullscreenStatus();

    setContentView(R.layout.breaktheblocks_layout);

    m_breakTheBlocksView = (BreakTheBlocksView) findViewById(R.id.breaktheblocks);
    m_breakTheBlocksView.initializeAfterOnCreate();

    m_breakTheBlocksView.setVisibility(View.VISIBLE);

    // Handle state restoring
    if (savedInstanceState != null)
    {
      m_breakTheBlocksView.restoreInstanceState(savedInstanceState);
    }
    else
    {
      m_breakTheBlocksView.loadGameFromDatabase(getPreferences(MODE_PRIVATE));
    }

    // Increment app launch count
    int launchCount = (getPreferences(MODE_PRIVATE)).getInt(KEY_LAUNCH_COUNT, 0);
    launchCount++;
    SharedPreferences.Editor sharedPrefEdit = getPreferences(MODE_PRIVATE).edit();
    sharedPrefEdit.putInt(KEY_LAUNCH_COUNT, launchCount);
    sharedPrefEdit.commit();

    // Ratings View
    m_adView = (AdView) findViewById(R.id.adview);
    m_ratingsView = (ImageView) findViewById(R.id.rating_view);

    // This build first shows only the rating image; after 6000 ms the runnable hides it and
    // reveals the game, plus the ad in demo builds.
    if (KOREAN_BUILD)
    {
      // Setup ratings view - disappear after showing for long enough
      m_adView.setVisibility(View.GONE);
      m_breakTheBlocksView.setVisibility(View.GONE);
      m_ratingsView.setVisibility(View.VISIBLE);
      Runnable hideRatingsViewRunnable = new Runnable()
      {
        public void run()
        {
          m_ratingsView.setVisibility(View.GONE);
          if (DEMO_BUILD)
          {
            m_adView.setVisibility(View.VISIBLE);
          }
          else
          {
            m_adView.setVisibility(View.GONE);
          }
          m_breakTheBlocksView.setVisibility(View.VISIBLE);
        }
      };
      // new Handler() binds to the looper of the calling thread, and onCreate runs on the main
      // thread, so the runnable changes the views there.
      new Handler().postDelayed(hideRatingsViewRunnable, 6000);
    }
    else
    {
      if (DEMO_BUILD)
      {
        m_adView.setVisibility(View.VISIBLE);
      }
      else
      {
        m_adView.setVisibility(View.GONE);
      }

      m_breakTheBlocksView.setVisibility(View.VISIBLE);
      m_ratingsView.setVisibility(View.GONE);
    }

  }

  protected void onDestroy()
  {
    // A newer instance may already have replaced this one.
    if (s_singleton == this)
    {
      s_singleton = null;
    }
    super.onDestroy();
  }

  private void updateFullscreenStatus()
  {
    // The two window flags oppose each other, so each branch adds one and clears the other,
    // leaving the window in one definite state.
    if (m_bUseFullscreen)
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    else
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  // Create the options menu
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    // Create the menu items
    MenuItem item;
    SubMenu sub;

    // Next level menu
    item = menu.add(MENU_GROUP_NONE, MENU_NEW_GAME, Menu.NONE, R.string.menu_new_game);
    item.setIcon(R.drawable.breaktheblocks_new_icon);

    item = menu.add(MENU_GROUP_NONE, MENU_HIGH_SCORES, Menu.NONE, R.string.menu_high_scores);
    item.setIcon(R.drawable.breaktheblocks_top_icon);

    item = menu.add(MENU_GROUP_NONE, MENU_EXIT_GAME, Menu.NONE, R.string.menu_exit_game);
    item.setIcon(R.drawable.breaktheblocks_exit_icon);

    // Sounds
    sub = menu.addSubMenu(MENU_GROUP_NONE, MENU_SOUNDS, Menu.NONE, R.string.menu_sounds);
    sub.setIcon(R.drawable.breaktheblocks_sound_icon);
    sub.add(MENU_GROUP_NONE, MENU_ENABLE_SOUNDS, Menu.NONE, R.string.menu_enable_sounds);
    sub.add(MENU_GROUP_NONE, MENU_DISABLE_SOUNDS, Menu.NONE, R.string.menu_disable_sounds);

    // Full screen
    sub = menu.addSubMenu(MENU_GROUP_NONE, MENU_FULLSCREEN, Menu.NONE, R.string.menu_fullscreen);
    sub.setIcon(R.drawable.breaktheblocks_fullscreen_icon);
    sub.add(MENU_GROUP_NONE, MENU_FULLSCREEN_ON, Menu.NONE, R.string.on_str);
    sub.add(MENU_GROUP_NONE, MENU_FULLSCREEN_OFF, Menu.NONE, R.string.off_str);

    // Difficulty
    sub = menu.addSubMenu(MENU_GROUP_NONE, MENU_DIFFICULTY, Menu.NONE, R.string.menu_difficulty);
    sub.add(MENU_GROUP_NONE, MENU_DIFFICULTY_EASY, Menu.NONE, R.string.menu_difficulty_easy);
    sub.add(MENU_GROUP_NONE, MENU_DIFFICULTY_NORMAL, Menu.NONE, R.string.menu_difficulty_normal);
    sub.add(MENU_GROUP_NONE, MENU_DIFFICULTY_HARD, Menu.NONE, R.string.menu_difficulty_hard);

    // Finger size
    sub = menu.addSubMenu(MENU_GROUP_NONE, MENU_FINGER_SIZE, Menu.NONE, R.string.menu_finger_size);
    // Full builds offer a 0% finger size and demo builds offer 5% instead; 15% and 25% appear in
    // both.
    if (!DEMO_BUILD)
    {
      sub.add(MENU_GROUP_NONE, MENU_FINGER_SIZE_0, Menu.NONE, "0%");
    }
    else
    {
      sub.add(MENU_GROUP_NONE, MENU_FINGER_SIZE_5, Menu.NONE, "5%");
    }
    sub.add(MENU_GROUP_NONE, MENU_FINGER_SIZE_15, Menu.NONE, "15%");
    sub.add(MENU_GROUP_NONE, MENU_FINGER_SIZE_25, Menu.NONE, "25%");

    // Buy full version
    if (DEMO_BUILD)
    {
      item = menu.add(MENU_GROUP_NONE, MENU_BUY_FULL_VERSION, Menu.NONE, R.string.buy_full_version);
    }

    // Show FPS
    sub = menu.addSubMenu(MENU_GROUP_NONE, MENU_SHOW_FPS, Menu.NONE, R.string.show_fps_str);
    sub.add(MENU_GROUP_NONE, MENU_SHOW_FPS_ON, Menu.NONE, R.string.on_str);
    sub.add(MENU_GROUP_NONE, MENU_SHOW_FPS_OFF, Menu.NONE, R.string.off_str);

    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean retVal = false;

    // Runs before any item is matched, so even a choice that only changes a setting leaves the
    // game paused.
    m_breakTheBlocksView.pauseGame();

    switch (item.getItemId())
    {
    // Only new game, exit, sound and high-score choices report the event as handled; every other
    // case returns false.
    case MENU_NEW_GAME:
      m_breakTheBlocksView.restartGame();
      retVal = true;
      break;
    case MENU_EXIT_GAME:
      finish();
      retVal = true;
      break;
    case MENU_ENABLE_SOUNDS:
      m_breakTheBlocksView.setEnableSounds(true);
      retVal = true;
      break;
    case MENU_DISABLE_SOUNDS:
      m_breakTheBlocksView.setEnableSounds(false);
      retVal = true;
      break;
    case MENU_HIGH_SCORES:
      m_breakTheBlocksView.showHighScoreList();
      retVal = true;
      break;
    case MENU_FULLSCREEN_ON:
      // The choice is held only in the field here; onPause stores it and onResume reads it back.
      m_bUseFullscreen = true;
      updateFullscreenStatus();
      m_breakTheBlocksView.requestLayout(); // Just forces the status bar to get taken out
      break;
    case MENU_FULLSCREEN_OFF:
      m_bUseFullscreen = false;
      updateFullscreenStatus();
      m_breakTheBlocksView.requestLayout(); // Just forces the status bar to get put back
      break;
    case MENU_DIFFICULTY_EASY:
      m_breakTheBlocksView.setGameDifficulty(DIFFICULTY_EASY);
      break;
    case MENU_DIFFICULTY_NORMAL:
      m_breakTheBlocksView.setGameDifficulty(DIFFICULTY_NORMAL);
      break;
    case MENU_DIFFICULTY_HARD:
      m_breakTheBlocksView.setGameDifficulty(DIFFICULTY_HARD);
      break;
    case MENU_FINGER_SIZE_0:
      m_breakTheBlocksView.setFingerRectSize(BreakTheBlocksThread.FINGER_0);
      break;
    case MENU_FINGER_SIZE_5:
      m_breakTheBlocksView.setFingerRectSize(BreakTheBlocksThread.FINGER_5);
      break;
    case MENU_FINGER_SIZE_15:
      m_breakTheBlocksView.setFingerRectSize(BreakTheBlocksThread.FINGER_15);
      break;
    case MENU_FINGER_SIZE_25:
      m_breakTheBlocksView.setFingerRectSize(BreakTheBlocksThread.FINGER_25);
      break;
    // A failure to open the store page is logged instead of ending the activity.
    case MENU_BUY_FULL_VERSION:
      try
      {
        startActivity(getUpsellIntent());
      }
      catch (Exception e)
      {
        Log.w(getClass().getName(), e.toString());
      }
      break;
    case MENU_SHOW_FPS_ON:
      // Static and never written to preferences, so the choice lasts only as long as the process.
      SHOW_FPS = true;
      break;
    case MENU_SHOW_FPS_OFF:
      SHOW_FPS = false;
      break;

    }

    return retVal;
  }

  // Save game state
  protected void onSaveInstanceState(Bundle outState)
  {
    m_breakTheBlocksView.saveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  // Restore game state
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    m_breakTheBlocksView.restoreInstanceState(savedInstanceState);
  }

  protected void onPause()
  {
    m_breakTheBlocksView.pauseGame(); // Pause the special view

    // Save m_bUseFullscreen
    SharedPreferences.Editor sharedPrefEdit = getPreferences(MODE_PRIVATE).edit();
    sharedPrefEdit.putBoolean(KEY_FULLSCREEN, m_bUseFullscreen);
    sharedPrefEdit.commit();

    // Save game state to disk
    m_breakTheBlocksView.saveGameToDatabase(getPreferences(MODE_PRIVATE).edit());

    super.onPause();
  }

  protected void onResume()
  {
    // Load game state from disk
    m_breakTheBlocksView.loadGameFromDatabase(getPreferences(MODE_PRIVATE));

    super.onResume();

    if (DEMO_BUILD)
    {
      // While the rating image is still showing, the ad stays hidden; the delayed runnable from
      // onCreate reveals it later.
      if (m_ratingsView.getVisibility() == View.GONE)
      {
        m_adView.setVisibility(View.VISIBLE);
      }
      else
      {
        m_adView.setVisibility(View.GONE);
      }
      // Each resume of a demo build requests a fresh ad.
      AdRequest theAdRequest = new AdRequest();
      m_adView.loadAd(theAdRequest);
    }

    // Restore m_bUseFullscreen
    m_bUseFullscreen = (getPreferences(MODE_PRIVATE)).getBoolean(KEY_FULLSCREEN, false);
    updateFullscreenStatus();
  }

  /**
   * Returns null for a build that is on neither store, so the caller gets no intent to start.
   */
  public static Intent getUpsellIntent()
  {
    Intent retVal = null;
    String intentUriString;

    if (AMAZON_BUILD)
    {
      intentUriString = "http://www.amazon.com/gp/mas/dl/android/com.breaktheblocks.gold";
    }
    else if (ANDROID_MARKET_BUILD)
    {
      intentUriString = "market://details?id=com.breaktheblocks.gold";
    }
    else
    {
      return (null);
    }

    retVal = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUriString));

    return (retVal);
  }

  public static BreakTheBlocksLib getInstance()
  {
    return (s_singleton);
  }

  public static void refreshScreen()
  {
    postRefreshScreen();
  }

  /**
   * postInvalidate queues a redraw on the UI thread, so this can be called off it; it does nothing
   * before the activity's onCreate or after its onDestroy.
   */
  public static void postRefreshScreen()
  {
    if (s_singleton != null)
    {
      s_singleton.m_breakTheBlocksView.postInvalidate();
    }
  }

}
