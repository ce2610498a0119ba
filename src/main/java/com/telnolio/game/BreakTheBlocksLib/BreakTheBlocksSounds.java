/*
 * Loads seven sound effects into a SoundPool and plays them by fixed keys. doInit maps each key to
 * the ID that SoundPool.load returns, using the running activity from
 * BreakTheBlocksLib.getInstance as the Context. Each public play method goes through playSound,
 * which runs doInit if needed and looks up that ID. doUnInit releases the pool and clears the
 * flag, so the next play loads everything again.
 */
package com.telnolio.game.BreakTheBlocksLib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class BreakTheBlocksSounds
{
  private static final int SOUND_BALL_RELEASE = 1;
  private static final int SOUND_LOSE_LEVEL = 2;
  private static final int SOUND_LOSE_BALL = 3;
  private static final int SOUND_WIN_LEVEL = 4;
  private static final int SOUND_BREAK_BLOCK = 5;
  private static final int SOUND_BOUNCE = 6;
  private static final int SOUND_POWERUP = 7;

  private SoundPool m_soundPool;
  /**
   * Holds the IDs that load assigns, so playback looks sounds up here rather than passing the
   * SOUND_ keys to the pool.
   */
  private HashMap<Integer, Integer> m_soundPoolHashMap;
  private boolean m_bInitialized;

  public BreakTheBlocksSounds()
  {
    m_soundPool = null;
    m_soundPoolHashMap = null;
    m_bInitialized = false;

    doInit();
  }

  @Override
  protected void finalize() throws Throwable
  {
    doUnInit();
    super.finalize();
  }

  public void doUnInit()
  {
    if (m_soundPool != null)
    {
      if (m_bInitialized)
      {
        m_soundPool.unload(SOUND_BALL_RELEASE);
        m_soundPool.unload(SOUND_LOSE_LEVEL);
        m_soundPool.unload(SOUND_LOSE_BALL);
        m_soundPool.unload(SOUND_WIN_LEVEL);
        m_soundPool.unload(SOUND_BREAK_BLOCK);
        m_soundPool.unload(SOUND_BOUNCE);
        m_soundPool.unload(SOUND_POWERUP);
        m_soundPool.release();
      }
    }
    m_soundPool = null;
    m_bInitialized = false;
  }

  public void doInit()
  {
    if (!m_bInitialized)
    {
      // Lets up to eight sounds play at once on the music stream.
      m_soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
      m_soundPoolHashMap = new HashMap<Integer, Integer>();

      Context appContext = BreakTheBlocksLib.getInstance();
      // With no running activity nothing is loaded, yet the flag below is still set, so loading is
      // not retried until doUnInit clears it.
      if (appContext != null)
      {
        m_soundPoolHashMap.put(SOUND_BALL_RELEASE,m_soundPool.load(appContext, R.raw.ball_release, 1));
        m_soundPoolHashMap.put(SOUND_LOSE_LEVEL,m_soundPool.load(appContext, R.raw.lose_level, 1));
        m_soundPoolHashMap.put(SOUND_LOSE_BALL,m_soundPool.load(appContext, R.raw.lose_ball, 1));
        m_soundPoolHashMap.put(SOUND_WIN_LEVEL,m_soundPool.load(appContext, R.raw.win_level, 1));
        m_soundPoolHashMap.put(SOUND_BREAK_BLOCK,m_soundPool.load(appContext, R.raw.break_block, 1));
        m_soundPoolHashMap.put(SOUND_BOUNCE,m_soundPool.load(appContext, R.raw.bounce, 1));
        m_soundPoolHashMap.put(SOUND_POWERUP,m_soundPool.load(appContext, R.raw.powerup, 1));
      }

      m_bInitialized = true;
    }
  }

  public void playBallReleaseSound()
  {
    playSound(SOUND_BALL_RELEASE);
  }

  public void playLoseLevelSound()
  {
    playSound(SOUND_LOSE_LEVEL);
  }

  public void playLoseBallSound()
  {
    playSound(SOUND_LOSE_BALL);
  }

  public void playWinLevelSound()
  {
    playSound(SOUND_WIN_LEVEL);
  }

  public void playBreakBlockSound()
  {
    playSound(SOUND_BREAK_BLOCK);
  }

  public void playBounceSound()
  {
    playSound(SOUND_BOUNCE);
  }

  public void playPowerupSound()
  {
    playSound(SOUND_POWERUP);
  }

  private void playSound(int sound)
  {
    if(!m_bInitialized)
    {
      doInit();
    }

    Context appContext = BreakTheBlocksLib.getInstance();

    // Skips playback when the pool has been released or no activity is running; a key that was
    // never loaded has no map entry and is skipped as well.
    if (m_soundPool != null && appContext != null)
    {
      AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
      int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  
      Integer soundId = m_soundPoolHashMap.get(sound);
      
      if(soundId!=null)
      {
        // Plays at priority 1, with no loop and at normal rate.
        m_soundPool.play(soundId, streamVolume, streamVolume, 1, 0, 1.0f);
      }
    }
  }

}
