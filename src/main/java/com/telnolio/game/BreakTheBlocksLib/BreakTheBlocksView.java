/*
 * Draws a block-breaking game and passes input to a BreakTheBlocksThread, which does the game
 * work, then runs the dialogs shown after a game ends. The thread reports through a Handler. A
 * finished game's score leads to an upsell dialog in demo builds, then a name-entry dialog that
 * saves to BreakTheBlocksHighScores and shows the ten-row list. The last score, last name and
 * entry-dialog flag are saved and restored through a Bundle or SharedPreferences, so an
 * interrupted entry dialog reopens. Drawing and most delegates use the thread without a null
 * check, so initializeAfterOnCreate must run before them.
 */
package com.telnolio.game.BreakTheBlocksLib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.heyzap.sdk.ads.InterstitialOverlay;

import java.util.Vector;

//-----------------------------------------------------------------------------
public class BreakTheBlocksView extends View {
	/**
	 * These three keys are used for both Bundle state and SharedPreferences, so each value has the
	 * same name in either store.
	 */
	private static final String KEY_IS_HIGH_SCORE_DLG_SHOW = "m_bIsHighScoreDlgShowing"; 
	private static final String KEY_LAST_HIGHSCORE_NAME = "m_lastHighScoreName";
	private static final String KEY_LAST_SCORE = "m_lastScore";
	/**
	 * Holds the result of the key and touch handlers before it is returned; because it is static,
	 * every instance of the view shares it.
	 */
	private static boolean s_bRetVal;

	/**
	 * Score of the most recently finished game, taken from the handler message; shown in the entry
	 * dialog and passed to addHighScore.
	 */
	private int m_lastScore;

	/**
	 * Rebuilt each time the entry dialog is built; the Save listener reads the name from whichever
	 * field is current.
	 */
	private EditText m_editText;
	/**
	 * Kept in fields so cleanupDialogs can dismiss whichever ones are open.
	 */
	private AlertDialog m_highScoreListDlg, m_highScoreEnterDlg, m_adDlg;
	/**
	 * True from the moment the entry dialog is built until Save or Cancel is pressed; it is
	 * persisted, so a restore or load with it set reopens the dialog.
	 */
	private boolean m_bIsHighScoreDlgShowing;
	/**
	 * Name from the last save, put back into the field as the default the next time the dialog
	 * opens.
	 */
	private String m_lastHighScoreName;
	private BreakTheBlocksHighScores m_highScores;
	private BreakTheBlocksThread 	m_breakTheBlocksThread;
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * constructed the view; the game can therefore trigger dialogs from there.
	 */
	private Handler m_handler; 

	// ------------------------------------------------------------------------
	public BreakTheBlocksView(Context context) {
		super(context);
		initializeBreakTheBlocksMainView();
	}

	//-------------------------------------------------------------------------
	public BreakTheBlocksView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeBreakTheBlocksMainView();
	}

	//-------------------------------------------------------------------------
	public BreakTheBlocksView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeBreakTheBlocksMainView();
	}

	//-------------------------------------------------------------------------
	private void initializeBreakTheBlocksMainView() {
		// Focus is needed for key and trackball events to reach this view.
		setFocusable(true);
		setFocusableInTouchMode(true);

		m_lastScore 			= 0;
		m_editText 				= null;
		m_highScoreListDlg 		= null;
		m_highScoreEnterDlg 	= null;
		m_adDlg 				= null;
		m_breakTheBlocksThread 	= null;
		m_lastHighScoreName 	= "";
		m_bIsHighScoreDlgShowing = false;
		// Created here but only filled by doInit during restore or load, before any score dialog
		// needs it.
		m_highScores = new BreakTheBlocksHighScores(this.getContext());
		m_handler 				= new Handler() {
			@Override
			public void handleMessage(Message message) {
				// what == 0 carries the finished game's score under KEY_SCORE and opens score
				// entry. Any other value shows the interstitial.
				if (message.what == 0) {
					m_lastScore = message.getData().getInt(BreakTheBlocksThread.KEY_SCORE);
					showHighScoreEnterDialog();
				} else {
					Log.e("", "called");
					InterstitialOverlay.display(BreakTheBlocksLib.getInstance());
				}
			}
		};
	}

	//-------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing is delegated with the view's full size; the thread must already exist.
		m_breakTheBlocksThread.doDraw(canvas, getWidth(), getHeight());
	}

	//-------------------------------------------------------------------------
	public void initializeAfterOnCreate() {
		// The handler is passed in so the game can post the end-of-game score (what 0) or an ad
		// request (any other what).
		m_breakTheBlocksThread  = new BreakTheBlocksThread(m_handler);
	}

	//-------------------------------------------------------------------------
	@Override
	public void setVisibility(int visibility) {
		// On becoming visible the game is paused and given the current padding, so play does not
		// resume on its own; invalidate then forces a redraw. The padding is passed in the order
		// top, left, bottom, right.
		if (visibility == View.VISIBLE) {
			if (m_breakTheBlocksThread != null) {
				m_breakTheBlocksThread.doPauseGame();
				m_breakTheBlocksThread.updatePaddingRect(this.getPaddingTop(), 
						this.getPaddingLeft(),
						this.getPaddingBottom(),
						this.getPaddingRight());

				invalidate();
			}
		} else if (visibility == View.GONE) {
			// dismiss open dialogs and stop the game loop
			cleanupDialogs();
		}

		// The superclass call comes last, so visibility changes after the game has been paused or
		// stopped.
		super.setVisibility(visibility);
	}

	//-------------------------------------------------------------------------
	public void cleanupDialogs() {
		if (m_adDlg != null 
				&& m_adDlg.isShowing()) {
			m_adDlg.dismiss();
		}

		if (m_highScoreEnterDlg != null 
				&& m_highScoreEnterDlg.isShowing()) {
			m_highScoreEnterDlg.dismiss();
		}

		if (m_highScoreListDlg != null 
				&& m_highScoreListDlg.isShowing()) {
			m_highScoreListDlg.dismiss();
		}
		if (m_breakTheBlocksThread != null) {
			m_breakTheBlocksThread.doStopGameLoop();
		}
	}

	//-------------------------------------------------------------------------
	public void restartGame() {
		m_breakTheBlocksThread.doRestartGame();
	}

	//-------------------------------------------------------------------------
	public void pauseGame() {
		m_breakTheBlocksThread.doPauseGame();
	}

	//-------------------------------------------------------------------------
	public void saveInstanceState(Bundle b) {
		// A null bundle skips this view's fields, but it is still passed on to the thread.
		if (b != null) {
			b.putString(KEY_LAST_HIGHSCORE_NAME, m_lastHighScoreName);  
			b.putBoolean(KEY_IS_HIGH_SCORE_DLG_SHOW, m_bIsHighScoreDlgShowing);
			b.putInt(KEY_LAST_SCORE, m_lastScore);
		}

		m_breakTheBlocksThread.doSaveInstanceState(b);
	}

	//-------------------------------------------------------------------------
	public void restoreInstanceState(Bundle b) {
		if (b != null) {
			// Missing keys give the Bundle defaults: null, false and 0.
			m_lastHighScoreName = b.getString(KEY_LAST_HIGHSCORE_NAME);  
			m_bIsHighScoreDlgShowing = b.getBoolean(KEY_IS_HIGH_SCORE_DLG_SHOW);
			m_lastScore = b.getInt(KEY_LAST_SCORE);
		}

		// The high-score list is loaded before the entry dialog can reopen and add to it.
		m_highScores.doInit();

		// Reopens score entry for the restored m_lastScore if it was open when the state was
		// saved.
		if (m_bIsHighScoreDlgShowing) {
			showHighScoreEnterDialog();
		}

		m_breakTheBlocksThread.doRestoreInstanceState(b);
	}

	//-------------------------------------------------------------------------
	public void saveGameToDatabase(SharedPreferences.Editor editor) {
		if (editor != null) {
			editor.putString(KEY_LAST_HIGHSCORE_NAME, m_lastHighScoreName);  
			editor.putBoolean(KEY_IS_HIGH_SCORE_DLG_SHOW, m_bIsHighScoreDlgShowing);
			editor.putInt(KEY_LAST_SCORE, m_lastScore);

			// This commit writes the view's values before the thread adds its own to the same
			// editor.
			editor.commit();
		}

		m_breakTheBlocksThread.doSaveGameToDatabase(editor);
	}

	//-------------------------------------------------------------------------
	public void loadGameFromDatabase(SharedPreferences preferences) {
		if (preferences != null) {
			// These defaults match the values set in the initializer, so a first run behaves like
			// a fresh view.
			m_lastHighScoreName = preferences.getString(KEY_LAST_HIGHSCORE_NAME, "");  
			m_bIsHighScoreDlgShowing = preferences.getBoolean(KEY_IS_HIGH_SCORE_DLG_SHOW, false);
			m_lastScore = preferences.getInt(KEY_LAST_SCORE, 0);
		}

		m_highScores.doInit();

		if (m_bIsHighScoreDlgShowing) {
			showHighScoreEnterDialog();
		}

		m_breakTheBlocksThread.doLoadGameFromDatabase(preferences);
	}

	//-------------------------------------------------------------------------
	public void setGameDifficulty(int gameDifficulty) {
		m_breakTheBlocksThread.doSetGameDifficulty(gameDifficulty);
	}

	//-------------------------------------------------------------------------
	public void setEnableSounds(boolean bEnable) {
		m_breakTheBlocksThread.doSetEnableSounds(bEnable);
	}

	//-------------------------------------------------------------------------
	public void setFingerRectSize(int sz) {
		m_breakTheBlocksThread.doSetFingerRectSize(sz);
	}

	//-------------------------------------------------------------------------
	public void showHighScoreList() {
		AlertDialog.Builder alb = new AlertDialog.Builder(this.getContext());
		Vector<String> scoreList = m_highScores.getHighScoreList();
		// Always ten rows. For example, with 3 stored scores, rows (1) to (3) show entries and
		// rows (4) to (10) show "- " plus the empty string resource plus " -".
		String[] strArray = new String[10];

		for (int i = 0; i < 10; i ++) {
			String newStr = "(";
			newStr += i+1;
			newStr += ") ";

			if (i < scoreList.size()) {
				newStr += scoreList.get(i);
			} else {
				newStr += "- ";
				newStr += getContext().getString(R.string.empty);
				newStr += " -"; 
			}

			strArray[i] = newStr;
		}

		alb.setItems(strArray, null);
		alb.setTitle(R.string.menu_high_scores);
		alb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which ) {
				dialog.dismiss();
			}
		});

		// Stored so cleanupDialogs can dismiss it; each call builds a new dialog.
		m_highScoreListDlg = alb.create();
		m_highScoreListDlg.show();
	}

	//-------------------------------------------------------------------------
	private void showHighScoreEnterDialog() {
		// In demo builds the upsell dialog comes first, and both of its buttons go on to the entry
		// dialog, so the score can be saved either way.
		if (BreakTheBlocksLib.DEMO_BUILD) {
			AlertDialog.Builder alb = new AlertDialog.Builder(this.getContext());
			String msg = getContext().getString(R.string.thank_you_for_playing);
			msg += " ";
			msg += getContext().getString(R.string.app_name);
			msg += getContext().getString(R.string.please_consider_buying);
			alb.setMessage(msg);
			alb.setPositiveButton(R.string.buy_full_version, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which ) {
					dialog.dismiss();

					// A failure to start the upsell activity is only logged, so score entry still
					// follows.
					try {
						getContext().startActivity(BreakTheBlocksLib.getUpsellIntent());
					} catch (Exception e) {
						Log.w(getClass().getName(), e.toString());
					}

					showHighScoreEnterDialogForReal();
				}
			});
			alb.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which ) {
					dialog.dismiss();
					showHighScoreEnterDialogForReal();
				}
			});

			m_adDlg = alb.create();
			m_adDlg.show();
		} else {
			showHighScoreEnterDialogForReal();
		}
	}

	//-------------------------------------------------------------------------
	private void showHighScoreEnterDialogForReal() {
		// Skips building a second entry dialog while one is already on screen, for example when a
		// restore runs while it is open.
		if (m_highScoreEnterDlg == null 
				|| !m_highScoreEnterDlg.isShowing()) {

			Context context = getContext();
			m_editText = new EditText(context);
			AlertDialog.Builder alb = new AlertDialog.Builder(context);
			// Set before the dialog is shown, so state saved at any point while it is visible
			// records it as open.
			m_bIsHighScoreDlgShowing = true;
			String msg = context.getString(R.string.score);
			msg += ": ";
			msg += m_lastScore;
			msg += "\n";
			msg += context.getString(R.string.enter_name_save_score);
			alb.setMessage(msg);
			alb.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which ) {
					dialog.dismiss();
					// The name is stored as typed, even if it is empty.
					String name = m_editText.getText().toString();
					m_lastHighScoreName = name;
					m_highScores.addHighScore(m_lastScore, name);
					m_bIsHighScoreDlgShowing = false;
					// After a save, the updated list is shown at once.
					showHighScoreList();
				}
			});
			alb.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which ) {
					dialog.dismiss();
					m_bIsHighScoreDlgShowing = false;
				}
			});

			m_editText.setSingleLine();
			m_editText.setFocusable(true);
			m_editText.setFocusableInTouchMode(true);
			// Prefills the last saved name so a repeat player only has to press Save.
			m_editText.setText(m_lastHighScoreName);
			alb.setView(m_editText);
			m_highScoreEnterDlg = alb.create();
			m_highScoreEnterDlg.show();
		}
	}

	//-------------------------------------------------------------------------
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// The game gets the event first; the superclass handles it only when the game does not
		// consume it.
		boolean retVal = false; 

		if (m_breakTheBlocksThread != null) {
			retVal = m_breakTheBlocksThread.doTrackballEvent(event);
		}

		if (!retVal) {
			retVal =  super.onTrackballEvent(event);
		}

		return retVal;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// System keys on release go straight to the superclass and never reach the game.
		if (event.isSystem()) {
			s_bRetVal =  super.onKeyUp(keyCode, event);
		} else {
			s_bRetVal = false; 

			if (m_breakTheBlocksThread != null) {
				s_bRetVal = m_breakTheBlocksThread.doKeyUp(keyCode, event);
			}

			if (!s_bRetVal) {
				s_bRetVal = super.onKeyUp(keyCode, event);
			}
		}

		return s_bRetVal;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.isSystem()) {
			// The game pauses on a system key and leaves the key to the system.
			m_breakTheBlocksThread.doKeyDown(keyCode, event);
			s_bRetVal =  super.onKeyDown(keyCode, event);
		} else {
			// Starts from false, so with no thread the key falls through to the superclass.
			s_bRetVal = false; 

			if (m_breakTheBlocksThread != null) {
				s_bRetVal = m_breakTheBlocksThread.doKeyDown(keyCode, event);
			}

			if (!s_bRetVal) {
				s_bRetVal = super.onKeyDown(keyCode, event);
			}
		}

		return s_bRetVal;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Same order as the trackball: the game first, then the superclass if the game does not
		// consume the touch.
		s_bRetVal = false; 

		if (m_breakTheBlocksThread != null) {
			s_bRetVal = m_breakTheBlocksThread.doTouchEvent(event);
		}

		if (!s_bRetVal) {
			s_bRetVal = super.onTouchEvent(event); 
		}

		return s_bRetVal;
	}

	// ------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Focus gained or lost both pause the game, so play resumes only when the game is told to
		// resume.
		m_breakTheBlocksThread.doPauseGame();
	}
}
