package com.telnolio.game.BreakTheBlocksLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.heyzap.sdk.ads.InterstitialOverlay;

import java.util.Vector;

/**
 * Class that performs the animation thread.
 */

public class BreakTheBlocksThread
	{

	/**
	 * These keys are shared by the Bundle and SharedPreferences paths. Renaming one leaves older
	 * saved games unread.
	 */
	private static final String KEY_LIVES =			          "m_lives";
	private static final String KEY_LEVEL_NUMBER =		          "m_levelNumber";
	private static final String KEY_ENABLE_SOUNDS =	                  "m_bEnableSounds";
	private static final String KEY_LEVEL_STATE =	                  "m_levelState";
	private static final String KEY_BALL_SPEED_MODIFIER =	          "m_ballSpeedModifier";
	private static final String KEY_PADDLE_WIDTH_MODIFIER =	          "m_paddWidthModifier";
	private static final String KEY_DIFFICULTY =	                  "m_gameDifficulty";
	private static final String KEY_FINGER_RECT_SIZE =	          "m_fingerRectPercent";
	private static final String KEY_USE_OLD_GRAPHICS =	          "m_bUseOldGraphics";

	/**
	 * Paddle speed step used for key movement.
	 */
	private static final int PADDLE_DELTA = 4;
	private static final float BASE_VELOCITY_PERCENT = 35f;

	/**
	 * The starting level and starting number of balls.
	 */
	private static final int STARTING_LEVEL = 1;
	private static final int STARTING_LIVES = 3;
	private static final int POWERUP_BITMAP_ANIMATION_CELLS = 4;

	private static final int COLOR_TELNOLIO_BLUE = 0xFF1761EF;
	private static final int COLOR_TELNOLIO_RED = 0xFFCC0000;
	private static final int COLOR_TELNOLIO_BLACK = 0xFF151515;
	private static final int COLOR_TELNOLIO_BACKGROUND = 0xFF151515;
	private static final int COLOR_TELNOLIO_GREEN = 0xFF00FF00;
	private static final int COLOR_TELNOLIO_YELLOW = 0xFFF0F000;
	private static final int COLOR_TELNOLIO_PINK = 0xFFFF00FF;
	private static final int COLOR_TELNOLIO_ORANGE = 0xFFFF7400;
	private static final int COLOR_TELNOLIO_PURPLE = 0xFF600060;
	private static final int COLOR_TELNOLIO_TEXT = 0xFFEEEEEE;
	private static final int COLOR_TELNOLIO_LT_GREY = 0xFFB0B0B0;
	private static final int COLOR_TELNOLIO_GREY_BACKGROUND = 0xFFCCCCCC;

	private static final float MIN_BOUNCE_ANGLE = 30; // Degrees

	// Different states of the game.
	public static final int STATE_READY = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_LOSE_BALL = 4;
	public static final int STATE_WIN_LEVEL = 5;
	public static final int STATE_LOSE_LEVEL = 6;

        /**
         * Percent of the canvas height given to the finger area below the table.
         */
        public static final int FINGER_0 = 0;
        public static final int FINGER_5 = 5;
        public static final int FINGER_15 = 15;
        public static final int FINGER_25 = 25;

        public static final String KEY_SCORE = "m_score";
	
	private final int m_numberOfAbstractBitmaps = 5;
	private Bitmap m_staticBackgroundBmp = null;
	private int m_abstractBackgroundInUse = -1;

	  /** Handle to parent object. */
	private Handler m_handler;

	  /** Manager the manages and plays sounds. */
	private BreakTheBlocksSounds m_breakTheBlocksSounds;
	
	  /** Whoever calls us is reponsible for updating the value of this rect. */
	private Rect m_paddingRect;

	  /** Canvas dimensions. */
	private Rect m_canvasRect;

	  /** Game status. */
	private int m_gameState;
	
	  /** Size of the paddle. */
	private int m_paddleWidth;
	private int m_paddleHeight;
	
	  /** Ball diameter. */
	private int m_ballDiameter;

	private int m_paddleTopY;

	  /** The ball "bitmap". */
	private Bitmap m_ballBitmap;

	  /** The paddle "bitmap". */
	private Bitmap m_paddleBitmap;
	
	  /** The finger space "bitmap". */
	private Bitmap m_fingerSpaceBitmap;
	
	  /** Position of the ball or where it will go to in the next move interval. */
	private float m_ballPosX;
	private float m_ballPosY;

	  /** Direction of travel of the ball in degrees. */
	private float m_ballDirection;
	
	  /** Paddle position. */
	private int m_paddleCenterX;
	private int m_paddleDelta;
	
	  /** Current score. */
	private int m_score;
	  /** Current level number. */
	private int m_levelNumber;
	  /** Is the user allowing us to produce sounds. */
	private boolean m_bEnableSounds;
	  /** The number of balls left in the game. */
	private int m_lives;
	
	  /** This is where the levels and block positions and blocks to break are defined. */
	private BreakTheBlocksLevels m_breakTheBlocksLevel;

	  /** Size of the blocks. */
	private int m_blockWidth;
	private int m_blockHeight;
	  /** Bitmap of the blocks. */
	private Bitmap m_block1Bmp;
	private Bitmap m_block2Bmp;
	private Bitmap m_blockXBmp;
	
	  /** Dimensions of the whole table. */
	private Rect m_tableRect;
	
	  /** Container for any power ups that are moving around. */
	private Vector<PowerUp> m_powerUps;
	
	  /** Size of the power ups. */
	private int m_powerUpWidth;
	private int m_powerUpHeight;
	
	  /** Bitmaps used for the power ups. */
	private Bitmap[] m_powerUpShortPaddleBitmap;
	private Bitmap[] m_powerUpLongPaddleBitmap;
	private Bitmap[] m_powerUpFastBallBitmap;
	private Bitmap[] m_powerUpSlowBallBitmap;
	private Bitmap[] m_powerUpExtraLifeBitmap;
	private Bitmap[] m_powerUpBonusPointsBitmap;

	private Bitmap m_brokenBlockBitmap;

	  /** These two will effectively be reset at the beginning of every level. */
	private float m_ballSpeedModifier;
	private float m_paddleWidthModifier;

	  /** This is what we end up multiplying by m_paddleWidthModifier. */
	private int m_paddleWidthBase;

	  /** Message to the player of some power up. */
	private String m_userMessage;

	  /** When to clear any user message. */
	private long m_clearUserMessageTime;

	  /** Used to track time between screen updates. */
	private long m_lastPhysicsUpdateTime;
	
	  /** Time of the last frames per second update. */
	private long m_lastFpsUpdateTime;
	  /** Last computed frames per second. */
	private int m_lastFps;
	  /** Number of frames drawn since update. */
	private int m_frameCount;
	
	  /** Current game difficulty. */
	private int m_gameDifficulty;
	
	  /** Where the player wants to position the ball. */
	private int m_newBallX;
	
	  /** Where the player wants to position the paddle. */
	private int m_newPaddleX;
	
	  /** Use these variables to determine if we need to update the top msg. */
	private int m_topLevelMsgVal;
	private int m_topLivesMsgVal;
	private int m_topScoreMsgVal;
	
	  /** Message buffer and optimized object for rendering them to the screen. */
	private StringBuilder m_topMsg;
	private String m_fpsAbbrevStr;
	
	  /** Context dependent messages. */
	private String m_contextPauseMsg;
	private String m_contextLostBallMsg;
	private String m_contextWinAMsg;
	private String m_contextWinBMsg;
	private String m_contextLostMsg;
	private String m_contextScoreMsg;
	private String m_contextReadyMsg;
	private String m_doDrawMsg;
	  /** The string used to represent a short paddle. */
	private static String s_shortPaddleStr;
	  /** The string used to represent a long paddle. */
	private static String s_longPaddleStr;
	  /** The string used to represent a fast ball. */
	private static String s_fastBallStr;
	  /** The string used to represent a slow ball. */
	private static String s_slowBallStr;
	  /** The string used to represent an extra life. */
	private static String s_extraLifeStr;
	  /** The string used to represent a bonus points. */
	private static String s_bonusPointsStr;
	
	  /** Check for double tap if we need to call playBallReleaseSound. */
	private static long s_lastTouchUpTime;
	private static long s_thisTouchUpTime;
	private static String s_topLevelStr;
	private static String s_topLivesStr;
	private static String s_topScoreStr;
	private static String s_ballReleaseStr1;
	private static String s_ballReleaseStr2;
	
	/** Guards the game state shared between threads. */
	private static Object MUTEX = new Object();

	private int                m_fingerRectPercent;
	private Bitmap             m_newGraphicBall;
	private Bitmap             m_newGraphicPaddle;
	private Bitmap             m_newGraphicBlueBlock;
	private Bitmap             m_newGraphicBlackBlock;
	private Bitmap             m_newGraphicOrangeBlock;
	private Bitmap             m_newGraphicRedBlock;
	private Bitmap             m_newGraphicPinkBlock;
	private Bitmap             m_newGraphicGreyBlock;
	private Bitmap             m_newGraphicGreenBlock;
	private Bitmap             m_newGraphicPurpleBlock;
	private Bitmap             m_newGraphicYellowBlock;
	private Bitmap             m_newGraphicFingerRect;
	private boolean            m_bUseOldGraphics;

	// These allocations are moved out of the critical path by allocating them once beforehand as global storage.

	private static CollisionInfo s_tmpCi1;
	private static Rect s_tmpRect1;
	private static Rect s_tmpRect2;
	private static Paint s_tmpPaint1;
	private static CollisionInfo s_tmpCiUpBest;
	private static CollisionInfo s_tmpCiUpTmp;
	private static SizeF s_tmpSzf1;
	private static TextPaint s_tmpTextPaint1;
	private static TextPaint s_tmpTextPaintClean;
	private static PointF s_tmpPtf1;
	private static PointF s_tmpPtf2;
	private PowerUp m_thisPowerUp;

	private static int s_iTmp;
	private static int s_jTmp;
	
	private static float s_retValTmpF; /** Used when we need to return a value. */
	private static float s_riseTmpF; /** Accumulates rise for equation with x,y,x,y */
	private static float s_runTmpF; /** Accumulates run for equation with x,y,x,y */
	private static float s_eqBTmpF;
	private static float s_eqMTmpF;
	
	private static float s_colxTmpF; /** Used as a temp var in some of the collision checking. */
	private static float s_colyTmpF; /** Used as a temp var in some of the collision checking. */
	
	private static int s_currentTouchPos;
	private static int s_leftEdge;
	private static int s_rightEdge;
	
	private static float s_fTableDiagLenTmp;
	private static float s_fVelocityPercent;
	
	/**
	 * Constructs a BreakTheBlocksThread object.
	 * 
	 * @param handler
	 *            used to send messages to the BreakTheBlocksView
	 */
	public BreakTheBlocksThread(Handler handler)
		{
		Context context = BreakTheBlocksLib.getInstance();

		m_handler = handler;

		m_breakTheBlocksSounds = new BreakTheBlocksSounds();
		
		  // It will be some time until we call surfaceChanged or doDraw so we need some simple initializations.
		m_paddingRect = new Rect(0,0,0,0);
		m_canvasRect = new Rect(0,0,0,0);
		m_gameState = STATE_PAUSE;
		setState(STATE_PAUSE);
		
		m_paddleWidth = -1;
		m_paddleHeight = -1;
		m_ballDiameter = -1;
		m_paddleTopY = -1;
		
		m_ballBitmap = null;
		m_paddleBitmap = null;
		m_fingerSpaceBitmap = null;
		
		m_ballPosX = 0;
		m_ballPosY = 0;
		m_ballDirection = 270;
		
		m_paddleCenterX = -1;
		m_paddleDelta = 0;
		
		m_score = 0;
		m_levelNumber = STARTING_LEVEL;
		m_bEnableSounds = true;
		m_lives = STARTING_LIVES;
		
		m_breakTheBlocksLevel = new BreakTheBlocksLevels();
		m_breakTheBlocksLevel.setLevel(m_levelNumber);
		
		m_blockWidth = 0;
		m_blockHeight = 0;
		m_block1Bmp = null;
		m_block2Bmp = null;
		m_blockXBmp = null;
		
		m_tableRect = new Rect();
		
		m_powerUps = new Vector<PowerUp>();

		m_powerUpWidth = 0;
		m_powerUpHeight = 0;
		
		m_powerUpShortPaddleBitmap = new Bitmap[POWERUP_BITMAP_ANIMATION_CELLS];
		m_powerUpLongPaddleBitmap = new Bitmap[POWERUP_BITMAP_ANIMATION_CELLS];
		m_powerUpFastBallBitmap = new Bitmap[POWERUP_BITMAP_ANIMATION_CELLS];
		m_powerUpSlowBallBitmap = new Bitmap[POWERUP_BITMAP_ANIMATION_CELLS];
		m_powerUpExtraLifeBitmap = new Bitmap[POWERUP_BITMAP_ANIMATION_CELLS];
		m_powerUpBonusPointsBitmap = new Bitmap[POWERUP_BITMAP_ANIMATION_CELLS];

		m_brokenBlockBitmap = null;
		
		  // Good values.
		m_ballSpeedModifier = 1;
		m_paddleWidthModifier = 1;
		m_paddleWidthBase = 0;

		m_userMessage = "";
		m_breakTheBlocksSounds.doInit();
		m_clearUserMessageTime = 0;

		m_lastPhysicsUpdateTime = 0;
		m_lastFpsUpdateTime = 0;
		m_lastFps = 0;
		m_frameCount = 0;
		
		s_tmpCi1 = new CollisionInfo();
		s_tmpRect1 = new Rect();
		s_tmpRect2 = new Rect();
		s_tmpPaint1 = new Paint();
		
		s_tmpCiUpBest = new CollisionInfo();
		s_tmpCiUpTmp = new CollisionInfo();
		
		s_tmpSzf1 = new SizeF();

		s_tmpTextPaint1 = new TextPaint();
		s_tmpTextPaintClean = new TextPaint();
		
		s_tmpPtf1 = new PointF();
		s_tmpPtf2 = new PointF();

		s_iTmp = 0;
		s_jTmp = 0;
		
		s_retValTmpF = 0f;
		s_riseTmpF = 0f;
		s_runTmpF = 0f;
		s_eqBTmpF = 0f;
		s_eqMTmpF = 0f;
		
		s_colxTmpF = 0;
		s_colyTmpF = 0;

		s_topLevelStr = context.getString(R.string.level);
		s_topLivesStr = context.getString(R.string.balls);
		s_topScoreStr = context.getString(R.string.score);
		s_ballReleaseStr1 = context.getString(R.string.double_tap_str);
		s_ballReleaseStr2 = context.getString(R.string.to_release_str);
		s_lastTouchUpTime = 0;

		m_gameDifficulty = BreakTheBlocksLib.DIFFICULTY_NORMAL;

		m_newBallX = -1;
		m_newPaddleX = -1;

		  // Stuff for tracking when to update the top msg.
		m_topLevelMsgVal = -1;
		m_topLivesMsgVal = -1;
		m_topScoreMsgVal = -1;
		m_topMsg = new StringBuilder();
		m_doDrawMsg = new String();

		generateTopMsg();

		m_fpsAbbrevStr = context.getString(R.string.frames_per_second_abbreviation_str);
		m_contextPauseMsg = context.getString(R.string.paused);
		m_contextLostBallMsg = context.getString(R.string.lost_ball);
		m_contextWinAMsg = context.getString(R.string.win_level_a);
		m_contextWinBMsg = context.getString(R.string.win_level_b);
		m_contextLostMsg = context.getString(R.string.lost_level);
		m_contextScoreMsg = context.getString(R.string.score);
		m_contextReadyMsg = context.getString(R.string.ready);
		s_shortPaddleStr = context.getString(R.string.short_paddle);
		s_longPaddleStr = context.getString(R.string.long_paddle);
		s_fastBallStr = context.getString(R.string.fast_ball);
		s_slowBallStr = context.getString(R.string.slow_ball);
		s_extraLifeStr = context.getString(R.string.extra_life);
		s_bonusPointsStr = context.getString(R.string.bonus_points);

		m_fingerRectPercent = FINGER_25;
		
		m_newGraphicBall = BitmapFactory.decodeResource(context.getResources(),R.drawable.ball);
		m_newGraphicPaddle = BitmapFactory.decodeResource(context.getResources(),R.drawable.paddle);
		m_newGraphicBlueBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.blue_block);
		m_newGraphicBlackBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.black_block);
		m_newGraphicOrangeBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.orange_block);
		m_newGraphicRedBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.red_block);
		m_newGraphicPinkBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.pink_block);
		m_newGraphicGreyBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.grey_block);
		m_newGraphicGreenBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.green_block);
		m_newGraphicPurpleBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.purple_block);
		m_newGraphicYellowBlock = BitmapFactory.decodeResource(context.getResources(),R.drawable.yellow_block);

		// The decoded resources are replaced by mutable ARGB_4444 copies, and the scaled bitmaps
		// are made from these.
		m_newGraphicBall = m_newGraphicBall.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicPaddle = m_newGraphicPaddle.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicBlueBlock = m_newGraphicBlueBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicBlackBlock = m_newGraphicBlackBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicOrangeBlock = m_newGraphicOrangeBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicRedBlock = m_newGraphicRedBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicPinkBlock = m_newGraphicPinkBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicGreyBlock = m_newGraphicGreyBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicGreenBlock = m_newGraphicGreenBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicPurpleBlock = m_newGraphicPurpleBlock.copy(Bitmap.Config.ARGB_4444,true);
		m_newGraphicYellowBlock = m_newGraphicYellowBlock.copy(Bitmap.Config.ARGB_4444,true);

		m_newGraphicFingerRect = BitmapFactory.decodeResource(context.getResources(),R.drawable.finger_rect);
		m_newGraphicFingerRect = m_newGraphicFingerRect.copy(Bitmap.Config.ARGB_4444,true);

		m_bUseOldGraphics = false;
		}

	public void doStartGameLoop()
		{
		setState(STATE_RUNNING);
		}

	public void doStopGameLoop()
		{
		setState(STATE_PAUSE);
		m_breakTheBlocksSounds.doUnInit();
		}
	
	/**
	 * Whoever calls us is reponsible for updating the value of that rect.
         */
	public void updatePaddingRect(int top, int left, int bottom, int right)
		{
		m_paddingRect.top = top;
		m_paddingRect.left = left;
		m_paddingRect.bottom = bottom;
		m_paddingRect.right = right;
		}
	
	/**
	 * This code only gets called when we get a new canvas size.
         */
	private void updateCanvasSizeBasedData()
		{
		int bs;
		Canvas tempCanvas;
		
		  // We will still have os screen update messages trying to force a refresh before we even get initialized.
		if( m_canvasRect.isEmpty() == true ) {
			return;
			}

		m_paddleWidth = m_canvasRect.width() / 6;
		m_paddleHeight = m_canvasRect.width() / 20;
		m_ballDiameter = m_paddleHeight;

		  // How much space at the bottom of the screen goes to the finger rect.
 		float tableHeightPercentage = (100 - m_fingerRectPercent) / 100f;

		  // Top/left leave room for table border.
		m_tableRect.top = m_paddleHeight * 2;
		m_tableRect.left = m_ballDiameter;
		  // Bottom/right leave room for table border.
		m_tableRect.bottom = Math.round(m_canvasRect.height() * tableHeightPercentage);
		m_tableRect.right = m_canvasRect.width() - m_ballDiameter;
		
		m_ballDiameter = m_paddleHeight;
		  // Base is set the first time and is then scaled by the modifier.
		m_paddleWidthBase = m_paddleWidth;

		  // We never want the paddle to sit on the finger rect space.
		m_paddleTopY = m_tableRect.bottom - Math.round(m_paddleHeight * 1.5f);

		m_paddleCenterX = Math.round(m_ballPosX);
		
		RectF fingerRect = new RectF();

		if(m_fingerRectPercent > 0) {
			fingerRect.top = 0f;
			fingerRect.left = 0f;
			fingerRect.bottom = m_canvasRect.height() - m_tableRect.bottom;
			fingerRect.right = m_canvasRect.width();
			
			m_fingerSpaceBitmap = Bitmap.createBitmap(Math.round(fingerRect.width()),Math.round(fingerRect.height()),Bitmap.Config.ARGB_4444);
			}

		float blurRadius = 1.05F;

		RectF paddleRect = new RectF();
		paddleRect.top = 0f;
		paddleRect.left = 0f;
		paddleRect.bottom = m_paddleHeight;
		paddleRect.right = m_paddleWidth;

		Path fingerRectPath = new Path();
		if(m_fingerRectPercent > 0) {
			fingerRectPath.addRoundRect(fingerRect,8,8,Path.Direction.CCW);
			}
		
		Path rectPath = new Path();
		rectPath.addRoundRect(paddleRect,8,8,Path.Direction.CCW);

		Path circPath = new Path();

		circPath.addCircle(m_ballDiameter/2,m_ballDiameter/2,m_ballDiameter/2,Path.Direction.CCW);

		float[] xyzLightCoordinates = new float[] {0.25f,0.5f,0.75f};
		EmbossMaskFilter embossFilter = new EmbossMaskFilter(xyzLightCoordinates, 0.15f,4,blurRadius);

		tempCanvas = null;
		
		Paint tempPaint = new Paint();
		tempPaint.setMaskFilter(embossFilter);

		if( m_bUseOldGraphics == true ) {
			m_ballBitmap = Bitmap.createBitmap(m_ballDiameter,m_ballDiameter,Bitmap.Config.ARGB_4444);
			
			tempCanvas = new Canvas(m_ballBitmap);

			tempPaint.setColor(COLOR_TELNOLIO_RED);
			tempCanvas.drawPath(circPath,tempPaint);
			}
		else {
			m_ballBitmap = Bitmap.createScaledBitmap(m_newGraphicBall,m_ballDiameter,m_ballDiameter,true);
			}
		
		if( m_bUseOldGraphics == true ) {
			m_paddleBitmap = Bitmap.createBitmap(m_paddleWidth,m_paddleHeight,Bitmap.Config.ARGB_4444);
			
			tempCanvas = new Canvas(m_paddleBitmap);

			tempPaint.setColor(COLOR_TELNOLIO_ORANGE);
			tempCanvas.drawPath(rectPath,tempPaint);
			}
		else {
			m_paddleBitmap = Bitmap.createScaledBitmap(m_newGraphicPaddle,m_paddleWidth,m_paddleHeight,true);
			}
		
		// Any resize, restore or load puts the game back into STATE_READY with the ball resting on
		// the paddle. This also ends a running loop task.
		setupBallsAndPaddles();
		
		if(m_fingerRectPercent > 0) {
			if( m_bUseOldGraphics == true ) {
				tempCanvas = new Canvas(m_fingerSpaceBitmap);
				tempPaint.setColor(COLOR_TELNOLIO_GREY_BACKGROUND);
				tempCanvas.drawPath(fingerRectPath,tempPaint);
				}
			else {
				m_fingerSpaceBitmap = Bitmap.createScaledBitmap(m_newGraphicFingerRect,(int) fingerRect.width(),(int) fingerRect.height(),true);
				tempCanvas = new Canvas(m_fingerSpaceBitmap);
				}
			}
		
		  // The web address goes on the finger area, so there is none to draw without it.
		if( ( BreakTheBlocksLib.DEMO_BUILD == true ) && ( m_fingerRectPercent > 0 ) ) {
			String buildMsg;
			
			Paint textPaint = new Paint();

			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setColor(COLOR_TELNOLIO_BACKGROUND);
			textPaint.setFakeBoldText(true);
			textPaint.setDither(true);
			textPaint.setAntiAlias(true);

			textPaint.setTextSize(m_canvasRect.height() / 40);
			textPaint.setTextAlign(Paint.Align.CENTER);
			
			buildMsg = "www.blockgames.example";

			tempCanvas.drawText(buildMsg,fingerRect.centerX(),fingerRect.height()-textPaint.getTextSize(),textPaint);
			}
		
		m_blockWidth = m_tableRect.width() / 8; // 8 blocks wide
		m_blockHeight = (int) (m_canvasRect.height() / 25f);

		RectF blockRect = new RectF();
		blockRect.top = 1f;
		blockRect.left = 0f;
		blockRect.bottom = m_blockHeight;
		blockRect.right = m_blockWidth;

		Path blockRectPath = new Path();
		blockRectPath.addRoundRect(blockRect,8,8,Path.Direction.CCW);

		tempPaint.setStrokeWidth(1);
		tempPaint.setMaskFilter(embossFilter);

		if( m_bUseOldGraphics == true ) {
			m_block1Bmp = Bitmap.createBitmap(m_blockWidth,m_blockHeight,Bitmap.Config.ARGB_4444);
			tempCanvas = new Canvas(m_block1Bmp);
			tempPaint.setColor(COLOR_TELNOLIO_ORANGE);
			tempCanvas.drawPath(blockRectPath,tempPaint);
			}
		else {
			m_block1Bmp = Bitmap.createScaledBitmap(m_newGraphicOrangeBlock,m_blockWidth,m_blockHeight,true);
			}

		if( m_bUseOldGraphics == true ) {
			m_block2Bmp = Bitmap.createBitmap(m_blockWidth,m_blockHeight,Bitmap.Config.ARGB_4444);
			tempCanvas = new Canvas(m_block2Bmp);
			tempPaint.setColor(COLOR_TELNOLIO_BLUE);
			tempCanvas.drawPath(blockRectPath,tempPaint);
			}
		else {
			m_block2Bmp = Bitmap.createScaledBitmap(m_newGraphicBlueBlock,m_blockWidth,m_blockHeight,true);
			}

		if( m_bUseOldGraphics == true ) {
			m_blockXBmp = Bitmap.createBitmap(m_blockWidth,m_blockHeight,Bitmap.Config.ARGB_4444);
			tempCanvas = new Canvas(m_blockXBmp);
			tempPaint.setColor(COLOR_TELNOLIO_BLACK);
			tempCanvas.drawPath(blockRectPath,tempPaint);
			}
		else {
			m_blockXBmp = Bitmap.createScaledBitmap(m_newGraphicBlackBlock,m_blockWidth,m_blockHeight,true);
			}

		m_powerUpWidth = Math.round(m_blockWidth * 0.75f);
		m_powerUpHeight = Math.round(m_blockHeight * 1f);

		RectF powerUpRect = new RectF();
		powerUpRect.top = 0f;
		powerUpRect.left = 0f;
		powerUpRect.bottom = m_powerUpHeight;
		powerUpRect.right = m_powerUpWidth;

		Path powerUpPath = new Path();
		powerUpPath.addRoundRect(powerUpRect,8,8,Path.Direction.CCW);

		tempPaint.setStrokeWidth(0);
		tempPaint.setMaskFilter(embossFilter);

		Paint txtPaint = new Paint();

		txtPaint.setTextAlign(Paint.Align.CENTER);
		txtPaint.setFakeBoldText(true);
		txtPaint.setDither(true);
		txtPaint.setAntiAlias(true);

		txtPaint.setTextSize(powerUpRect.height() * 3f/4f);

		float txtOffset = 0.7f;

		for( int i = 0; i < POWERUP_BITMAP_ANIMATION_CELLS; i++ ) {
			if( m_bUseOldGraphics == true ) {
				m_powerUpShortPaddleBitmap[i] = Bitmap.createBitmap(m_powerUpWidth,m_powerUpHeight,Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(m_powerUpShortPaddleBitmap[i]);
				tempPaint.setColor(COLOR_TELNOLIO_LT_GREY);
				tempCanvas.drawPath(powerUpPath,tempPaint);
				}
			else {
				m_powerUpShortPaddleBitmap[i] = Bitmap.createScaledBitmap(m_newGraphicGreyBlock,m_powerUpWidth,m_powerUpHeight,true);
				tempCanvas = new Canvas(m_powerUpShortPaddleBitmap[i]);
				}
			txtPaint.setColor(COLOR_TELNOLIO_BACKGROUND);
			// The letter's baseline moves down across the four cells, giving the scroll animation.
			// With a height of 32 the baselines are 0, 11.2, 22.4 and 33.6.
			tempCanvas.drawText("S",powerUpRect.centerX(),(powerUpRect.height() * txtOffset * i)*0.5f,txtPaint);

			if( m_bUseOldGraphics == true ) {
				m_powerUpLongPaddleBitmap[i] = Bitmap.createBitmap(m_powerUpWidth,m_powerUpHeight,Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(m_powerUpLongPaddleBitmap[i]);
				tempPaint.setColor(COLOR_TELNOLIO_BLACK);
				tempCanvas.drawPath(powerUpPath,tempPaint);
				}
			else {
				m_powerUpLongPaddleBitmap[i] = Bitmap.createScaledBitmap(m_newGraphicBlackBlock,m_powerUpWidth,m_powerUpHeight,true);
				tempCanvas = new Canvas(m_powerUpLongPaddleBitmap[i]);
				}
			txtPaint.setColor(COLOR_TELNOLIO_TEXT);
			tempCanvas.drawText("L",powerUpRect.centerX(),(powerUpRect.height() * txtOffset * i)*0.5f,txtPaint);

			if( m_bUseOldGraphics == true ) {
				m_powerUpFastBallBitmap[i] = Bitmap.createBitmap(m_powerUpWidth,m_powerUpHeight,Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(m_powerUpFastBallBitmap[i]);
				tempPaint.setColor(COLOR_TELNOLIO_PINK);
				tempCanvas.drawPath(powerUpPath,tempPaint);
				}
			else {
				m_powerUpFastBallBitmap[i] = Bitmap.createScaledBitmap(m_newGraphicPinkBlock,m_powerUpWidth,m_powerUpHeight,true);
				tempCanvas = new Canvas(m_powerUpFastBallBitmap[i]);
				}
			txtPaint.setColor(COLOR_TELNOLIO_BACKGROUND);
			tempCanvas.drawText("F",powerUpRect.centerX(),(powerUpRect.height() * txtOffset * i)*0.5f,txtPaint);

			if( m_bUseOldGraphics == true ) {
				m_powerUpSlowBallBitmap[i] = Bitmap.createBitmap(m_powerUpWidth,m_powerUpHeight,Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(m_powerUpSlowBallBitmap[i]);
				tempPaint.setColor(COLOR_TELNOLIO_YELLOW);
				tempCanvas.drawPath(powerUpPath,tempPaint);
				}
			else {
				m_powerUpSlowBallBitmap[i] = Bitmap.createScaledBitmap(m_newGraphicYellowBlock,m_powerUpWidth,m_powerUpHeight,true);
				tempCanvas = new Canvas(m_powerUpSlowBallBitmap[i]);
				}
			txtPaint.setColor(COLOR_TELNOLIO_BACKGROUND);
			tempCanvas.drawText("S",powerUpRect.centerX(),(powerUpRect.height() * txtOffset * i)*0.5f,txtPaint);

			if( m_bUseOldGraphics == true ) {
				m_powerUpExtraLifeBitmap[i] = Bitmap.createBitmap(m_powerUpWidth,m_powerUpHeight,Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(m_powerUpExtraLifeBitmap[i]);
				tempPaint.setColor(COLOR_TELNOLIO_GREEN);
				tempCanvas.drawPath(powerUpPath,tempPaint);
				}
			else {
				m_powerUpExtraLifeBitmap[i] = Bitmap.createScaledBitmap(m_newGraphicGreenBlock,m_powerUpWidth,m_powerUpHeight,true);
				tempCanvas = new Canvas(m_powerUpExtraLifeBitmap[i]);
				}
			txtPaint.setColor(COLOR_TELNOLIO_BACKGROUND);
			tempCanvas.drawText("1",powerUpRect.centerX(),(powerUpRect.height() * txtOffset * i)*0.5f,txtPaint);

			if( m_bUseOldGraphics == true ) {
				m_powerUpBonusPointsBitmap[i] = Bitmap.createBitmap(m_powerUpWidth,m_powerUpHeight,Bitmap.Config.ARGB_4444);
				tempCanvas = new Canvas(m_powerUpBonusPointsBitmap[i]);
				tempPaint.setColor(COLOR_TELNOLIO_PURPLE);
				tempCanvas.drawPath(powerUpPath,tempPaint);
				}
			else {
				m_powerUpBonusPointsBitmap[i] = Bitmap.createScaledBitmap(m_newGraphicPurpleBlock,m_powerUpWidth,m_powerUpHeight,true);
				tempCanvas = new Canvas(m_powerUpBonusPointsBitmap[i]);
				}
			txtPaint.setColor(COLOR_TELNOLIO_TEXT);
			tempCanvas.drawText("B",powerUpRect.centerX(),(powerUpRect.height() * txtOffset * i)*0.5f,txtPaint);
			}

		if( m_bUseOldGraphics == true ) {
			m_brokenBlockBitmap = Bitmap.createBitmap(m_powerUpWidth,m_powerUpHeight,Bitmap.Config.ARGB_4444);
			tempCanvas = new Canvas(m_brokenBlockBitmap);
			tempPaint.setColor(COLOR_TELNOLIO_ORANGE);
			tempCanvas.drawPath(powerUpPath,tempPaint);
			}
		else {
			m_brokenBlockBitmap = Bitmap.createScaledBitmap(m_newGraphicOrangeBlock,m_powerUpWidth,m_powerUpHeight,true);
			}

		resetBallAndPaddle();
		
		// The previous background is recycled before a full-canvas replacement is made. RGB_565 is
		// enough because the background has no transparency.
		if(m_staticBackgroundBmp != null)
			{
			m_staticBackgroundBmp.recycle();
			m_staticBackgroundBmp = null;
			}
		
		m_staticBackgroundBmp = Bitmap.createBitmap(m_canvasRect.width(),m_canvasRect.height(),Bitmap.Config.RGB_565);

		tempCanvas = new Canvas(m_staticBackgroundBmp);

		tempCanvas.drawColor(COLOR_TELNOLIO_BACKGROUND);

		  // Draw any borders for the play table.
		s_tmpPaint1.reset();
		s_tmpPaint1.setColor(COLOR_TELNOLIO_TEXT);
		s_tmpPaint1.setStrokeWidth(3);
		s_tmpPaint1.setStrokeCap(Paint.Cap.ROUND);
		s_tmpPaint1.setStrokeJoin(Paint.Join.ROUND);
		    // Offset of the border lines from the table edges.
		bs = 2;

		tempCanvas.drawLine(m_tableRect.left-bs,(m_tableRect.top-bs),(m_tableRect.right+bs),(m_tableRect.top-bs),s_tmpPaint1);
		tempCanvas.drawLine(m_tableRect.left-bs,(m_tableRect.bottom+bs),(m_tableRect.right+bs),(m_tableRect.bottom+bs),s_tmpPaint1);
		tempCanvas.drawLine((m_tableRect.right+bs),(m_tableRect.top-bs),(m_tableRect.right+bs),(m_tableRect.bottom+bs),s_tmpPaint1);
		tempCanvas.drawLine(m_tableRect.left-bs,(m_tableRect.top-bs),(m_tableRect.left-bs),(m_tableRect.bottom+bs),s_tmpPaint1);

		if(m_fingerRectPercent > 0) {
			tempCanvas.drawBitmap(m_fingerSpaceBitmap,0,m_tableRect.bottom,null);
			}

		// Forced because the new background bitmap has no abstract image drawn yet.
		updateAbstractBackground(true);
		}

	private void setupBallsAndPaddles() {
		if( m_canvasRect.isEmpty() == true ) {
			return;
			}

		resetBallAndPaddle();

		setState(STATE_READY);
		}

	/**
	 * Restarts the game, i.e. set score to 0, lives to start amount and level back to 1.
	 */
	public void doRestartGame( )
		{
		m_ballSpeedModifier = 1;
		m_paddleWidthModifier = 1;

		m_powerUps.clear();
		
		m_score = 0;
		m_levelNumber = STARTING_LEVEL;
		m_lives = STARTING_LIVES;

		m_breakTheBlocksLevel.setLevel(m_levelNumber);
		
		setupBallsAndPaddles();
		
		generateTopMsg();
		
		drawScreen();
		}

	public void doPauseGame( )
		{
		setState(STATE_PAUSE);
		drawScreen();
		}

	public void doSaveInstanceState( Bundle bundle ){
		if( bundle != null ){
			bundle.putInt( KEY_SCORE, m_score );
			bundle.putInt( KEY_LIVES, m_lives );
			bundle.putInt( KEY_LEVEL_NUMBER, m_levelNumber );

			bundle.putBoolean( KEY_ENABLE_SOUNDS, m_bEnableSounds );

			bundle.putString( KEY_LEVEL_STATE, m_breakTheBlocksLevel.getLevelStateString() );
			bundle.putFloat( KEY_BALL_SPEED_MODIFIER, m_ballSpeedModifier );
			bundle.putFloat( KEY_PADDLE_WIDTH_MODIFIER, m_paddleWidthModifier );

			bundle.putInt( KEY_DIFFICULTY, m_gameDifficulty );

			bundle.putInt(KEY_FINGER_RECT_SIZE,m_fingerRectPercent);
			bundle.putBoolean(KEY_USE_OLD_GRAPHICS,m_bUseOldGraphics);
			}
		}

	public void doRestoreInstanceState( Bundle bundle ){
		if( bundle != null ){
			setState(STATE_PAUSE);

			// Missing keys read as 0 or false here. Pausing first stops the loop task before the
			// fields change.
			m_score = bundle.getInt( KEY_SCORE );
			m_lives =  bundle.getInt( KEY_LIVES );
			m_levelNumber =  bundle.getInt( KEY_LEVEL_NUMBER );

			m_bEnableSounds = bundle.getBoolean( KEY_ENABLE_SOUNDS );

			String str = bundle.getString( KEY_LEVEL_STATE );
			m_breakTheBlocksLevel.setLevelStateString( str );
			m_ballSpeedModifier = bundle.getFloat( KEY_BALL_SPEED_MODIFIER );
			m_paddleWidthModifier = bundle.getFloat( KEY_PADDLE_WIDTH_MODIFIER );

			m_gameDifficulty = bundle.getInt( KEY_DIFFICULTY );

			m_fingerRectPercent = bundle.getInt(KEY_FINGER_RECT_SIZE);
			m_bUseOldGraphics = bundle.getBoolean(KEY_USE_OLD_GRAPHICS);

			updateCanvasSizeBasedData();
			}

		generateTopMsg();
		drawScreen();
		}
	
	public void doSaveGameToDatabase(SharedPreferences.Editor editor) {
		if(editor == null) {
			return;
			}

		String levelState = "";

		if(m_breakTheBlocksLevel != null) {
			levelState = m_breakTheBlocksLevel.getLevelStateString();
			if(levelState == null) {
				levelState = "";
				}
			}

		editor.putInt(KEY_SCORE,m_score);
		editor.putInt(KEY_LIVES,m_lives);
		editor.putInt(KEY_LEVEL_NUMBER,m_levelNumber);
		editor.putBoolean(KEY_ENABLE_SOUNDS,m_bEnableSounds);
		editor.putString(KEY_LEVEL_STATE,levelState);
		editor.putFloat(KEY_BALL_SPEED_MODIFIER,m_ballSpeedModifier);
		editor.putFloat(KEY_PADDLE_WIDTH_MODIFIER,m_paddleWidthModifier);
		editor.putInt( KEY_DIFFICULTY, m_gameDifficulty );
		editor.putInt(KEY_FINGER_RECT_SIZE,m_fingerRectPercent);
		editor.putBoolean( KEY_USE_OLD_GRAPHICS,m_bUseOldGraphics );

		// commit writes synchronously before returning.
		editor.commit();
		}

	public void doLoadGameFromDatabase(SharedPreferences prefs) {
		if(prefs != null) {
			setState(STATE_PAUSE);

			m_score = prefs.getInt(KEY_SCORE,0);
			m_lives = prefs.getInt(KEY_LIVES,STARTING_LIVES);
			m_levelNumber = prefs.getInt(KEY_LEVEL_NUMBER,STARTING_LEVEL);
			m_bEnableSounds = prefs.getBoolean(KEY_ENABLE_SOUNDS,true);

			String levelState;

			levelState = prefs.getString( KEY_LEVEL_STATE, "" );

			// An empty saved state starts a fresh layout of the saved level.
			if(levelState.length() > 0) {
				m_breakTheBlocksLevel.setLevelStateString(levelState);
				} else {
					m_breakTheBlocksLevel.setLevel(m_levelNumber);
				}

			m_ballSpeedModifier = prefs.getFloat(KEY_BALL_SPEED_MODIFIER,1.0F);
			m_paddleWidthModifier = prefs.getFloat(KEY_PADDLE_WIDTH_MODIFIER,1.0F);
			m_gameDifficulty = prefs.getInt(KEY_DIFFICULTY,BreakTheBlocksLib.DIFFICULTY_NORMAL);
			m_fingerRectPercent = prefs.getInt(KEY_FINGER_RECT_SIZE,FINGER_25);
			m_bUseOldGraphics = prefs.getBoolean(KEY_USE_OLD_GRAPHICS,false);

			updateCanvasSizeBasedData();
			}

		generateTopMsg();
		drawScreen();
		}

	/**
	 * Message 0 carries the final score to the handler. The state moves to STATE_LOSE_LEVEL
	 * afterwards, and the score is only cleared when that state is left.
	 */
	private void doLoseGameAction() {
		Message msg = m_handler.obtainMessage();
		msg.what = 0; // Lost game message
		Bundle b = new Bundle();
		b.putInt(KEY_SCORE,m_score);
		msg.setData(b);
		m_handler.sendMessage(msg);
		setState(STATE_LOSE_LEVEL);
		}
	
	/**
	 * Support method used by updatePhysics.
         *
         * @param currentAngleInDegrees
         *
         * @return The direction after bouncing off a left or right wall.
         */
	private static float getBallBounceLR(float currentAngleInDegrees)
		{
		// Reflects off a vertical wall, kept within 0 to 360. For example, 30 becomes 150 and 200
		// becomes 340.
		s_retValTmpF = 180f - currentAngleInDegrees;
		if(s_retValTmpF < 0) {
			s_retValTmpF = s_retValTmpF + 360f;
			}
		if(s_retValTmpF >= 360f) {
			s_retValTmpF = s_retValTmpF - 360f;
			}
		return s_retValTmpF;
		}

	private static float getBallBounceTB(float currentAngleInDegrees)
		{
		  // Return 360 - angle.
		s_retValTmpF = 360f - currentAngleInDegrees;
		if(s_retValTmpF < 0) {
			s_retValTmpF = s_retValTmpF + 360f;
			}
		if(s_retValTmpF >= 360f) {
			s_retValTmpF = s_retValTmpF - 360f;
			}
		return s_retValTmpF;
		}
	
	/**
	 * This will give me the ball velocity per second.
         *
         * @return Base ball velocity, a percentage of the table diagonal per second.
         */
	private float getBallVelocityBase( )
		{
		s_fTableDiagLenTmp = (float) Math.sqrt( Math.pow( m_tableRect.height(), 2 ) + Math.pow( m_tableRect.width(), 2 ) );
		
		  // This is a percentage of the table's entire diagonal. Varies by difficulty.
		s_fVelocityPercent = BASE_VELOCITY_PERCENT;

		// Easy gives 26.25% of the table diagonal per second, normal 35%, and hard 52.5%. For
		// example, a 432x552 table has a diagonal of about 701 px, so normal gives about 245 px/s.
		if(m_gameDifficulty == BreakTheBlocksLib.DIFFICULTY_EASY) {
			s_fVelocityPercent *= 0.75f;
			}
		else if(m_gameDifficulty == BreakTheBlocksLib.DIFFICULTY_HARD) {
			s_fVelocityPercent *= 1.5f;
			}
		
		return s_fTableDiagLenTmp * (s_fVelocityPercent/100f);
		}
	
	/**
	 * Ball velocity scaled by the level number.
         *
         * @return Ball velocity.
         */
	private float getBallVelocity( )
		{
		s_retValTmpF = 0;

		  // Adding 1 so we don't end up with a speed of 0 and thus just staying where we are.
		s_retValTmpF = 1 + m_levelNumber/20f;
		
		  // Velocity is the ball's base (using the table's diagonal) times the level factor.
		s_retValTmpF *= getBallVelocityBase( );
		
		return s_retValTmpF;
		}

	/**
	 * This function will do all of the physics calculations.
         */
	public void updatePhysics()
		{
		float baseVectorLength, ballVectorLength, xDelta, yDelta, newBallTop, newBallBottom, newBallLeft, newBallRight, newPowerUpBottom, oldPowerUpBottom, newPowerUpTop, powerUpLeft, powerUpRight, tmpDir, newBallCenterX, newBallCenterY;
		float oldBallCenterX, oldBallCenterY, oldBallTop;
		int newPaddleCenter, newPaddleLeft, newPaddleRight, paddleLeft, paddleRight;
		int newPaddleBottom, ballBlockCol, ballBlockRow, bestLen, tmpLen, blockType;
		boolean bRemove;

		if( m_gameState != STATE_RUNNING ) {
			return;
			}

		synchronized( MUTEX )
			{
			
			  // This allows us to move the ball some number of pixels no matter how fast or slow the cpu runs.
			long thisPhysicsUpdateTime = System.currentTimeMillis();

			  // Time since last loop through physics update loop.
			long elapsedTime = thisPhysicsUpdateTime - m_lastPhysicsUpdateTime;

			  // Are all blocks of this level broken?
			if(m_breakTheBlocksLevel.isLevelDone() == true) {
				setState(STATE_WIN_LEVEL);

				if(areSoundsSupported() == true) {
					m_breakTheBlocksSounds.playWinLevelSound();
					}

				return;
				}

			if(m_newBallX != -1)
				{
				m_ballPosX = m_newBallX;
				m_newBallX = -1;
				}

			if(m_newPaddleX != -1)
				{
				m_paddleCenterX = m_newPaddleX;
				m_newPaddleX = -1;
				}
			
			// While a key is held, the drift grows 2 px per physics step up to 8: -2, -4, -6, -8.
			if( m_paddleDelta != 0 )
			{
			if( m_paddleDelta < 0 )
			{
			if( Math.abs( m_paddleDelta ) < (PADDLE_DELTA*2) )
			{
			m_paddleDelta -= 2;
			}
			}
			else
			if( Math.abs( m_paddleDelta ) < (PADDLE_DELTA*2) )
			{
			m_paddleDelta += 2;
			}
			}

			newPaddleCenter = m_paddleCenterX + m_paddleDelta;

			  // Figure out if the paddle goes off the bounds.
			newPaddleLeft = newPaddleCenter - (m_paddleWidth/2);
			newPaddleRight = newPaddleCenter + (m_paddleWidth/2);
			newPaddleBottom = m_paddleTopY + m_paddleHeight;
			  // Set paddle to bound.
			if((newPaddleLeft > m_tableRect.left) &&
				(newPaddleRight < m_tableRect.right))
				{
				m_paddleCenterX = newPaddleCenter;
				}
			else
				{
				if(newPaddleLeft <= m_tableRect.left)
					{
					m_paddleCenterX = m_tableRect.left + (m_paddleWidth/2);

					newPaddleLeft = m_tableRect.left;
					newPaddleRight = m_tableRect.left + m_paddleWidth;
					}
				else
					{
					m_paddleCenterX = m_tableRect.right - (m_paddleWidth/2);

					newPaddleLeft = m_tableRect.right - m_paddleWidth;
					newPaddleRight = m_tableRect.right;
					}
				}
			
			  // How far the ball should travel in the elapsed time.
			baseVectorLength = getBallVelocity() / 1000f * elapsedTime; // Length, direction is ball direction.
			
			  // Extra velocity the further the ball heads away from vertical.
			tmpDir = m_ballDirection;
			// tmpDir becomes the angle away from vertical, 0 to 90. Straight up (90) gives 0, and
			// 30 or 150 gives 60.
			if(tmpDir > 180f)
				{
				tmpDir = 360f - tmpDir;
				}
			if(tmpDir > 90f)
				{
				tmpDir = tmpDir - 90f;
				}
			else
				{
				tmpDir = 90f - tmpDir;
				}
			
			// A steeper angle adds up to 75% more speed. At 30 degrees the factor is 1 + 60/90 *
			// 0.75 = 1.5, and horizontal gives 1.75.
			ballVectorLength = (baseVectorLength) + ((tmpDir / 90f) * baseVectorLength * 0.75f);
			ballVectorLength *= m_ballSpeedModifier;

			  // These are the relative distance we move (based on the elapsed time and the direction the ball is pointed).
			xDelta = (float)( ballVectorLength * Math.cos( Math.toRadians( m_ballDirection ) ) );
			// Negated because screen y grows downward, so direction 90 moves the ball up the
			// screen.
			yDelta = -(float)( ballVectorLength * Math.sin( Math.toRadians( m_ballDirection ) ) );
			
			  // Compute its new position and bounds.
			newBallCenterX = m_ballPosX + xDelta;
			newBallLeft = newBallCenterX - ( m_ballDiameter / 2 );
			newBallRight = newBallCenterX + ( m_ballDiameter / 2 );
			newBallCenterY = m_ballPosY + yDelta;
			newBallTop = newBallCenterY - ( m_ballDiameter / 2 );
			newBallBottom = newBallCenterY + ( m_ballDiameter / 2 );
			
			  // Save this off for calculating any collisions along our move vector.
			oldBallCenterX = m_ballPosX;
			oldBallCenterY = m_ballPosY;
			oldBallTop = m_ballPosY - ( m_ballDiameter / 2 );
			
			  // Check to see if the ball hits the walls.
			if( ( newBallLeft > m_tableRect.left ) &&
				( newBallRight < m_tableRect.right ) )
				{
				m_ballPosX = newBallCenterX;
				}
			else
				{
				if( newBallLeft <= m_tableRect.left )
					{
					m_ballPosX = m_tableRect.left + ( m_ballDiameter / 2 );

					newBallLeft = m_tableRect.left;
					newBallRight = m_tableRect.left + m_ballDiameter;
					}
				else
				if( newBallRight >= m_tableRect.right )
					{
					m_ballPosX = m_tableRect.right - ( m_ballDiameter / 2 );

					newBallLeft = m_tableRect.right - m_ballDiameter;
					newBallRight = m_tableRect.right;
					}

				m_ballDirection = getBallBounceLR( m_ballDirection );

				if( areSoundsSupported() == true )
					{
					m_breakTheBlocksSounds.playBounceSound();
					}
				}
			
			  // Move ball on y axis.
			if( newBallTop <= m_tableRect.top )
				{
				newBallTop = m_tableRect.top;
				newBallCenterY = m_tableRect.top + ( m_ballDiameter / 2 );
				newBallBottom = m_tableRect.top + m_ballDiameter;
				m_ballDirection = getBallBounceTB( m_ballDirection );

				if( areSoundsSupported() == true )
					{
					m_breakTheBlocksSounds.playBounceSound();
					}
				}

			if( newBallBottom >= m_paddleTopY ) // Does it bounce off of the paddle?
				{
				  // If we were beneath the point of 'no return' then we lose the ball.
				if( oldBallTop > newPaddleBottom )// Did we lose it?
					{
					m_lives--;

					generateTopMsg();
					
					// Lives are decremented first, so losing the last ball gives -1. That value is
					// clamped to 0 for the top bar before the game-over action.
					if( m_lives < 0 )
						{
						setState(STATE_PAUSE);
						m_lives = 0;

						generateTopMsg();
						
						if( areSoundsSupported() == true )
							{
							m_breakTheBlocksSounds.playLoseLevelSound();
							}
						
						doLoseGameAction();
						}
					else
						{
						setState(STATE_LOSE_BALL);
			
						if( areSoundsSupported() == true )
							{
							m_breakTheBlocksSounds.playLoseBallSound();
							}
						}
					
					resetBallAndPaddle();
					}
				else
					{
					s_tmpCiUpTmp.reset();

					s_tmpPtf1.x = oldBallCenterX;
					s_tmpPtf1.y = oldBallCenterY;

					s_tmpPtf2.x = newBallCenterX;
					s_tmpPtf2.y = newBallCenterY;

					s_tmpRect1.left = newPaddleLeft;
					s_tmpRect1.right = newPaddleRight;
					s_tmpRect1.top = m_paddleTopY;
					s_tmpRect1.bottom = newPaddleBottom;

					s_tmpSzf1.setWidth(m_ballDiameter);
                                        s_tmpSzf1.setHeight(m_ballDiameter);

					getCollisionInfo(s_tmpPtf1,s_tmpPtf2,s_tmpRect1,s_tmpSzf1,s_tmpCiUpTmp);

					// If the ball's previous center already lies inside the paddle rect, no edge
					// crossing is found. It is lifted onto the paddle top instead and bounced from
					// there.
					if(isPointInsideOfRectangle(s_tmpPtf1,s_tmpRect1) == true)
						{
						m_ballPosX = s_tmpPtf1.x;
						m_ballPosY = m_paddleTopY - (m_ballDiameter/2);

						doPaddleBounceAction();
						}
					else
						if(s_tmpCiUpTmp.collisionHappened() == true)
							{
							  // Position the ball at the collision.
							m_ballPosX = s_tmpCiUpTmp.m_newCenterX;
							m_ballPosY = s_tmpCiUpTmp.m_newCenterY;

							doPaddleBounceAction();
							}
						else
							{
							  // No paddle hit, just move the ball.
							m_ballPosY = newBallCenterY;
							}
					}
				}
			else
				{
				m_ballPosY = newBallCenterY;
				}
			
			for(s_iTmp=0;s_iTmp<m_powerUps.size();s_iTmp++)
				{
				PowerUp thisPowerUp = m_powerUps.get(s_iTmp);

				powerUpLeft = thisPowerUp.m_xPos - (m_powerUpWidth / 2);
				powerUpRight = thisPowerUp.m_xPos + (m_powerUpWidth / 2);

				oldPowerUpBottom = thisPowerUp.m_yPos + (m_powerUpHeight / 2);
				// Power-ups fall at half the base step length. They ignore the ball's direction
				// and m_ballSpeedModifier.
				newPowerUpBottom = (oldPowerUpBottom + (baseVectorLength / 2f));
				newPowerUpTop = newPowerUpBottom - m_powerUpHeight;

				bRemove = false;
				if(newPowerUpBottom >= m_paddleTopY)
					{
					// A power-up whose top is already below the paddle's bottom has been missed,
					// and it is dropped.
					if(newPowerUpTop >= (m_paddleTopY + m_paddleHeight))
						{
						bRemove = true;
						}
					else
						{
						paddleLeft = m_paddleCenterX - (m_paddleWidth/2);
						paddleRight = m_paddleCenterX + (m_paddleWidth/2);

						  // Check for left or right edge of power up falling on the paddle.
						if(((powerUpLeft >= paddleLeft) && (powerUpLeft <= paddleRight)) ||
							((powerUpRight >= paddleLeft) && (powerUpRight <= paddleRight)))
							{
							  // Apply the power up's effect.
							if(thisPowerUp.m_type == 3)
								{
								displayUserMessage(s_shortPaddleStr);
								m_paddleWidthModifier = 0.75f;
								updatePaddleWidth();
								}
							else
							if(thisPowerUp.m_type == 4)
								{
								displayUserMessage(s_longPaddleStr);
								m_paddleWidthModifier = 1.25f;
								updatePaddleWidth();
								}
							else
							if(thisPowerUp.m_type == 5)
								{
								displayUserMessage(s_fastBallStr);
								m_ballSpeedModifier = 1.25f;
								}
							else
							if(thisPowerUp.m_type == 6)
								{
								displayUserMessage(s_slowBallStr);
								m_ballSpeedModifier = 0.75f;
								}
							else
							if(thisPowerUp.m_type == 7)
								{
								displayUserMessage(s_extraLifeStr);
								m_lives++;
								generateTopMsg();
								}
							else
							if(thisPowerUp.m_type == 8)
								{
								displayUserMessage(s_bonusPointsStr);
								m_score += 1000;
								generateTopMsg();
								}
							
							if(areSoundsSupported() == true)
								{
								m_breakTheBlocksSounds.playPowerupSound();
								}
							
							bRemove = true;
							}
						}
					}
				
				  // Broken blocks are only displayed for a short period of time.
				if(thisPowerUp.m_type == 1)
					{
					if(thisPowerUp.m_count > 3)
                                                {
						bRemove = true;
						}
					}
				
				if(bRemove == true)
					{
					// Stepping the index back keeps the element that slid into this slot from
					// being skipped.
					m_powerUps.remove(s_iTmp);
					s_iTmp--;
					}
				else
					{
					  // Broken blocks don't move.
					if(thisPowerUp.m_type != 1)
						{
						  // Move the power up.
						thisPowerUp.m_yPos += (baseVectorLength / 2f);
						m_powerUps.set(s_iTmp,thisPowerUp);
						}
					}
				}
			
			  // Block row and col of the old ball position.
			ballBlockCol = (int)((oldBallCenterX - m_tableRect.left) / m_blockWidth);
			ballBlockRow = (int)((oldBallCenterY - m_tableRect.top) / m_blockHeight);

			  // We are going to get all of the possible block collisions and retain the one collision that is closest to the old ball position.
			s_tmpCiUpBest.reset();
			s_tmpCiUpTmp.reset();
			
			s_tmpPtf1.x = oldBallCenterX;
			s_tmpPtf1.y = oldBallCenterY;
			s_tmpPtf2.x = m_ballPosX;
			s_tmpPtf2.y = m_ballPosY;
			
			s_tmpSzf1.setWidth(m_ballDiameter);
			s_tmpSzf1.setHeight(m_ballDiameter);

			  // Only compute intersections for non empty blocks.
			for(s_iTmp=0;s_iTmp<9;s_iTmp++)
				{
				for(s_jTmp=0;s_jTmp<8;s_jTmp++)
					{
					if(m_breakTheBlocksLevel.getBlockState(s_jTmp,s_iTmp) != 0)
						{
						getBlockLocationRect(s_jTmp, s_iTmp, s_tmpRect1);

						getCollisionInfo(s_tmpPtf1,s_tmpPtf2,s_tmpRect1,s_tmpSzf1,s_tmpCiUpTmp);

						if(s_tmpCiUpTmp.collisionHappened() == true)
							{
							s_tmpCiUpTmp.m_colNum = s_jTmp;
							s_tmpCiUpTmp.m_rowNum = s_iTmp;

							if(s_tmpCiUpBest.collisionHappened() == false)
								{
								s_tmpCiUpBest.copyFrom(s_tmpCiUpTmp);
								}
							else
								if(s_tmpCiUpTmp.m_distance < s_tmpCiUpBest.m_distance)
									{
									  // Prefer the block with the smallest delta to the ball's own block.
									bestLen = Math.abs(ballBlockCol-s_tmpCiUpBest.m_colNum) + Math.abs(ballBlockRow-s_tmpCiUpBest.m_rowNum);
									tmpLen = Math.abs(ballBlockCol-s_tmpCiUpTmp.m_colNum) + Math.abs(ballBlockRow-s_tmpCiUpTmp.m_rowNum);
									if(tmpLen <= bestLen)
										{
										s_tmpCiUpBest.copyFrom( s_tmpCiUpTmp );
										}
									}
							}
						}
					}
				}

			// From the checks below: -1 skips the sound, 0 still plays the bounce sound, and 2
			// scores 200.
			if( s_tmpCiUpBest.collisionHappened() == true )
				{
				blockType = m_breakTheBlocksLevel.hitBlock(s_tmpCiUpBest.m_colNum,s_tmpCiUpBest.m_rowNum);
				  // A two hit block only gives +200 points and plays the bounce sound.
                                if( blockType == 2 )
                                        {
                                        m_score += 200;

					if((m_score % 5000) == 0)
						{
						m_lives += 1;
						}

                                        generateTopMsg();
                                        if( areSoundsSupported() == true )
                                                {
                                                m_breakTheBlocksSounds.playBounceSound();
                                                }
                                        }
				else
				if( ( blockType != 0 ) && ( blockType != -1 ) )
					{
					m_score += 100;
					
					// A life is only granted when the score lands exactly on a multiple of 5000.
					// Steps of 100 reach 5000 exactly.
					if( ( m_score % 5000 ) == 0 )
						{
						m_lives += 1;
						}

					generateTopMsg();
					if( areSoundsSupported() == true )
						{
						m_breakTheBlocksSounds.playBreakBlockSound();
						}
					}
				else
					if( ( blockType != -1 ) && ( areSoundsSupported() == true ) )
						{
						m_breakTheBlocksSounds.playBounceSound();
						}
				
				// Type 1 spawns the short-lived broken-block marker. Types 3 to 8 spawn the
				// falling power-ups handled in the loop above.
				if(	( blockType == 1 ) ||
					( blockType == 3 ) ||
					( blockType == 4 ) ||
					( blockType == 5 ) ||
					( blockType == 6 ) ||
					( blockType == 7 ) ||
					( blockType == 8 ) )
					{
					PowerUp newPowerUp = new PowerUp();

					getBlockLocationRect( s_tmpCiUpBest.m_colNum, s_tmpCiUpBest.m_rowNum, s_tmpRect1 );

					newPowerUp.m_type = blockType;
					newPowerUp.m_xPos = s_tmpRect1.centerX( );
					newPowerUp.m_yPos = s_tmpRect1.centerY( );

					m_powerUps.add( newPowerUp );
					}

				// The ball is moved to the contact point first, then its direction is reflected.
				// Each single edge check sets only one of the two flags.
				m_ballPosX = s_tmpCiUpBest.m_newCenterX;
				m_ballPosY = s_tmpCiUpBest.m_newCenterY;

				if( s_tmpCiUpBest.m_lrCollision == true )
					{
					m_ballDirection = BreakTheBlocksThread.getBallBounceLR( m_ballDirection );
					}

				if( s_tmpCiUpBest.m_tbCollision == true )
					{
					m_ballDirection = BreakTheBlocksThread.getBallBounceTB( m_ballDirection );
					}
				}
			
			  // Save our last physics update time.
			m_lastPhysicsUpdateTime = thisPhysicsUpdateTime;
			}
		}
	
	private void doPaddleBounceAction()
		{
		int newPaddleRight = m_paddleCenterX + ( m_paddleWidth / 2 );
		float paddleExtremeRight = newPaddleRight + ( m_ballDiameter / 2 );
		
		// The bounce direction runs from the paddle's right extreme, padded by half a ball. For
		// example, with width 80, ball 24 and center 200, the extreme is 252. A ball at 200 gives
		// 52/104 = 0.5, so 30 + 120 * 0.5 = 90, which is straight up. The right extreme gives 30
		// and the left extreme gives 150.
		float ballOffset = paddleExtremeRight - m_ballPosX;
		float ballOffsetPercentage = ballOffset / (m_paddleWidth + m_ballDiameter);
		
		float adjValue = (180f - (2f*MIN_BOUNCE_ANGLE)) * ballOffsetPercentage;
		
		  // Bounce ranges from MIN_BOUNCE_ANGLE (right edge) to 180 - MIN_BOUNCE_ANGLE (left edge).
		m_ballDirection = MIN_BOUNCE_ANGLE + adjValue;
		
		if( areSoundsSupported() == true )
			{
			m_breakTheBlocksSounds.playBounceSound();
			}
		}
	
	private void getBlockLocationRect(int colNum, int rowNum, Rect retRect)
		{
		retRect.top = m_tableRect.top + (m_blockHeight * rowNum);
		retRect.bottom = m_tableRect.top + (m_blockHeight * (rowNum+1));

		retRect.left = m_tableRect.left + (m_blockWidth * colNum);
		retRect.right = m_tableRect.left + (m_blockWidth * (colNum+1));
		}

	/**
	 * Will set the following values if a collision happened: m_newCenter, m_distance, m_lrCollision, and m_tbCollision.
         * 
         * @param oldPt
         * @param newPt
         * @param blockRect
         * @param objectSize
         * @param retCollision
         */
	private static void getCollisionInfo(PointF oldPt, PointF newPt, Rect blockRect, SizeF objectSize, CollisionInfo retCollision)
		{
		// All four edges are tested and the contact nearest the old center is kept. The static
		// scratch objects make this and the edge checks non-reentrant; updatePhysics calls them
		// only while holding MUTEX.
		retCollision.reset();

		s_tmpCi1.reset();

		checkTopCollision(oldPt,newPt,blockRect,objectSize,s_tmpCi1);
		if(s_tmpCi1.collisionHappened() == true)
			{
			  // If we had two collisions we are of course going to take the closest one.
			if((s_tmpCi1.m_distance < retCollision.m_distance) ||
				(retCollision.collisionHappened() == false))
				{
				retCollision.copyFrom(s_tmpCi1);
				}
			}

		checkBottomCollision(oldPt,newPt,blockRect,objectSize,s_tmpCi1);
		if(s_tmpCi1.collisionHappened() == true)
			{
			if((s_tmpCi1.m_distance < retCollision.m_distance) ||
				(retCollision.collisionHappened() == false))
				{
				retCollision.copyFrom(s_tmpCi1);
				}
			}
		
		checkLeftCollision(oldPt,newPt,blockRect,objectSize,s_tmpCi1);
		if(s_tmpCi1.collisionHappened() == true)
			{
			if((s_tmpCi1.m_distance < retCollision.m_distance) ||
				(retCollision.collisionHappened() == false))
				{
				retCollision.copyFrom(s_tmpCi1);
				}
			}

		checkRightCollision(oldPt,newPt,blockRect,objectSize,s_tmpCi1);
		if(s_tmpCi1.collisionHappened() == true)
			{
			if((s_tmpCi1.m_distance < retCollision.m_distance) ||
				(retCollision.collisionHappened() == false))
				{
				retCollision.copyFrom(s_tmpCi1);
				}
			}
		}
	
	private static boolean isPointInsideOfRectangle(PointF point, Rect rect)
		{
		return((point.x >= rect.left) && (point.x <= rect.right) && (point.y >= rect.top) && (point.y <= rect.bottom));
		}
	
	/**
	 * Only a downward move can hit the top edge, since the line must lie between the old and new
	 * y. The edge is pushed out by half the ball so the ball's center can be tested against the
	 * grown rect.
	 */
	private static void checkTopCollision(PointF oldPt, PointF newPt, Rect blockRect, SizeF objectSize, CollisionInfo retCollision)
		{
		retCollision.reset();

		s_riseTmpF = newPt.y - oldPt.y; // Rise/Run make our equation... y=mx+b.
		s_runTmpF = newPt.x - oldPt.x;
		s_eqMTmpF = s_riseTmpF / s_runTmpF;
		s_eqBTmpF = oldPt.y - s_eqMTmpF * oldPt.x;
		
		s_colyTmpF = blockRect.top - objectSize.getHalfHeight();
		if((s_colyTmpF >= oldPt.y) &&
			(s_colyTmpF <= newPt.y))
			{
			s_colxTmpF = (s_colyTmpF - s_eqBTmpF)/s_eqMTmpF;
			// A purely vertical move has an infinite slope, so the crossing x is the old x.
			if(Float.isInfinite(s_eqMTmpF) == true)
				{
				s_colxTmpF = oldPt.x;
				}
			
			  // Is this within the left/right edges, including corners?
			if((s_colxTmpF >= (blockRect.left - objectSize.getHalfWidth())) &&
				(s_colxTmpF <= (blockRect.right + objectSize.getHalfWidth())))
				{
				retCollision.m_tbCollision = true;

				  // We will collide with the top at this x,y.
				retCollision.m_newCenterX = s_colxTmpF;
				retCollision.m_newCenterY = s_colyTmpF;

				  // Find out how far we have traveled.
				s_riseTmpF = retCollision.m_newCenterY - oldPt.y;
				s_runTmpF = retCollision.m_newCenterX - oldPt.x;
				// This distance is what getCollisionInfo and updatePhysics compare to pick the
				// nearest hit.
				retCollision.m_distance = Math.sqrt(Math.pow(s_riseTmpF,2)+Math.pow(s_runTmpF,2));
				}
			}
		}

	/**
	 * Only an upward move can hit the bottom edge, since new y is at or above the line and old y
	 * below it.
	 */
	private static void checkBottomCollision(PointF oldPt, PointF newPt, Rect blockRect, SizeF objectSize, CollisionInfo retCollision)
		{
		retCollision.reset();

		s_riseTmpF = newPt.y - oldPt.y; // rise
		s_runTmpF = newPt.x - oldPt.x; // run
		// For example, from (100,200) to (110,180) the rise is -20 and the run 10, so m = -2 and b
		// = 400.
		s_eqMTmpF = s_riseTmpF/s_runTmpF; // Y=MX+B algebra rearranged to solve for B.
		s_eqBTmpF = oldPt.y - (s_eqMTmpF * oldPt.x);
		
		s_colyTmpF = blockRect.bottom + objectSize.getHalfHeight(); // Plus because y always gets bigger as it goes down.
		if((s_colyTmpF >= newPt.y) &&
			(s_colyTmpF <= oldPt.y))
			{
			s_colxTmpF = (s_colyTmpF - s_eqBTmpF)/s_eqMTmpF;
			if(Float.isInfinite(s_eqMTmpF) == true)
				{
				s_colxTmpF = oldPt.x;
				}
			
			  // Is this within the left/right edges, including corners?
			if((s_colxTmpF >= blockRect.left - (objectSize.getHalfWidth())) &&
				(s_colxTmpF <= blockRect.right + (objectSize.getHalfWidth())))
				{
				retCollision.m_tbCollision = true;

				  // We will collide with the bottom at this x,y.
				retCollision.m_newCenterX = s_colxTmpF;
				retCollision.m_newCenterY = s_colyTmpF;

				  // Find out how far we have traveled.
				s_riseTmpF = retCollision.m_newCenterY - oldPt.y;
				s_runTmpF = retCollision.m_newCenterX - oldPt.x;
				retCollision.m_distance = Math.sqrt( Math.pow( s_riseTmpF, 2 ) + Math.pow( s_runTmpF, 2 ) );
				}
			}
		}
	
	/**
	 * Only a leftward move can hit the right side.
	 */
	private static void checkRightCollision(PointF oldPt, PointF newPt, Rect blockRect, SizeF objectSize, CollisionInfo retCollision)
		{
		retCollision.reset();

		s_riseTmpF = newPt.y - oldPt.y; // rise
		s_runTmpF = newPt.x - oldPt.x; // run
		s_eqMTmpF = s_riseTmpF / s_runTmpF;     // Y=MX+B algebra rearranged to solve for B.
		s_eqBTmpF = oldPt.y - ( s_eqMTmpF * oldPt.x );
		
		s_colxTmpF = blockRect.right + objectSize.getHalfWidth();
		if( ( s_colxTmpF >= newPt.x ) &&
			( s_colxTmpF <= oldPt.x ) )
			{
			s_colyTmpF = ( s_eqMTmpF * s_colxTmpF ) + s_eqBTmpF;

			  // Is this within the top/bottom edges, including corners?
			if((s_colyTmpF >= (blockRect.top - objectSize.getHalfHeight())) &&
				(s_colyTmpF <= (blockRect.bottom + objectSize.getHalfHeight())))
				{
				retCollision.m_lrCollision = true;

				  // We will collide with the right side at this x,y.
				retCollision.m_newCenterX = s_colxTmpF;
				retCollision.m_newCenterY = s_colyTmpF;

				  // Find out how far we have traveled.
				s_riseTmpF = retCollision.m_newCenterY - oldPt.y;
				s_runTmpF = retCollision.m_newCenterX - oldPt.x;
				retCollision.m_distance = Math.sqrt( Math.pow( s_riseTmpF, 2 ) + Math.pow( s_runTmpF, 2 ) );
				}
			}
		}
	
	/**
	 * Only a rightward move can hit the left side.
	 */
	private static void checkLeftCollision(PointF oldPt, PointF newPt, Rect blockRect, SizeF objectSize, CollisionInfo retCollision)
		{
		retCollision.reset();
		s_riseTmpF = newPt.y - oldPt.y; // rise
		s_runTmpF = newPt.x - oldPt.x; // run
		s_eqMTmpF = s_riseTmpF / s_runTmpF;     // Y=MX+B algebra rearranged to solve for B.
		s_eqBTmpF = oldPt.y - ( s_eqMTmpF * oldPt.x );
		
		s_colxTmpF = blockRect.left - objectSize.getHalfWidth();
		if((s_colxTmpF >= oldPt.x) &&
			(s_colxTmpF <= newPt.x))
			{
			s_colyTmpF = ( s_eqMTmpF * s_colxTmpF ) + s_eqBTmpF;

			  // Is this within the top/bottom edges, including corners?
			if((s_colyTmpF >= (blockRect.top - objectSize.getHalfHeight())) &&
				(s_colyTmpF <= (blockRect.bottom + objectSize.getHalfHeight())))
				{
				retCollision.m_lrCollision = true;

				  // We will collide with the left side at this x,y.
				retCollision.m_newCenterX = s_colxTmpF;
				retCollision.m_newCenterY = s_colyTmpF;

				  // Find out how far we have traveled.
				s_riseTmpF = retCollision.m_newCenterY - oldPt.y;
				s_runTmpF = retCollision.m_newCenterX - oldPt.x;
				retCollision.m_distance = Math.sqrt( Math.pow( s_riseTmpF, 2 ) + Math.pow( s_runTmpF, 2 ) );
				}
			}
		}

	/**
	 * Requests a refresh of the game surface.
         */
	public void drawScreen()
		{
		BreakTheBlocksLib.refreshScreen();
		}
	
	private void updateAbstractBackground(boolean forceUpdate)
		{
		// The level cycles through five backgrounds by remainder. A remainder of 0, as on level 5,
		// takes background_5.
		int desiredAbstractBmp = m_levelNumber % m_numberOfAbstractBitmaps;
		
		  // Which bitmap should we load for this level.
		if((desiredAbstractBmp != m_abstractBackgroundInUse) ||
			(forceUpdate == true))
			{
			int abstractBitmapResourceId = R.drawable.background_1;
			if(desiredAbstractBmp == 1)
				{
				abstractBitmapResourceId = R.drawable.background_1;
				}
			else if(desiredAbstractBmp == 2)
				{
				abstractBitmapResourceId = R.drawable.background_2;
				}
			else if(desiredAbstractBmp == 3)
				{
				abstractBitmapResourceId = R.drawable.background_3;
				}
			else if(desiredAbstractBmp == 4)
				{
				abstractBitmapResourceId = R.drawable.background_4;
				}
			else if(desiredAbstractBmp == 0)
				{
				abstractBitmapResourceId = R.drawable.background_5;
				}
			
			if(BreakTheBlocksLib.getInstance() != null)
				{
				Canvas tempCanvas = new Canvas(m_staticBackgroundBmp);
				
				Bitmap tempBitmap = BitmapFactory.decodeResource(BreakTheBlocksLib.getInstance().getResources(),abstractBitmapResourceId);
				Rect tempRect = new Rect();
				tempRect.top = 0;
				tempRect.left = 0;
				tempRect.bottom = tempBitmap.getHeight();
				tempRect.right = tempBitmap.getWidth();
				
				// The image is scaled into the table rect only, so the border and finger area stay
				// as drawn.
				tempCanvas.drawBitmap(tempBitmap,tempRect,m_tableRect,null);

				  // Mark that we did this.
				m_abstractBackgroundInUse = desiredAbstractBmp;
				}
			}
		}
	
	/**
	 * Draw the state of the game to the provided {@link Canvas}.
         * @param canvas
         * @param viewWid
         * @param viewHei
         */
	public void doDraw(Canvas canvas, int viewWid, int viewHei) 
		{
		int blockTop, blockLeft, blockState, currentAnimationCell, timeSpace, powerUpLeft, powerUpTop;
		if(canvas == null)
			{
			return;
			}
		
		synchronized(MUTEX)
			{

			long thisTime = System.currentTimeMillis();

			// This runs once more than a second has passed, so the whole-second divisor is at
			// least 1. For example, 1500 ms counts as 1 s.
			if(thisTime > (m_lastFpsUpdateTime + 1000))
				{
				long elapsedTimeInSec = ( thisTime - m_lastFpsUpdateTime) / 1000;

				m_lastFps = (int)(m_frameCount / elapsedTimeInSec);

				m_frameCount = 0;
				
				  // Update last calculation time.
				m_lastFpsUpdateTime = thisTime;
				}
			
			m_frameCount++;

			if(System.currentTimeMillis() >= m_clearUserMessageTime)
				{
				m_userMessage = "";
				}

			s_tmpRect1.top = m_paddingRect.top;
			s_tmpRect1.left = m_paddingRect.left;
			// For example, a 480x800 view with 10 px padding on every side gives 10,10 to 480,800.
			// The rect is offset by the top/left padding, not shrunk on both sides.
			s_tmpRect1.bottom = (viewHei - m_paddingRect.bottom) + m_paddingRect.top;
			s_tmpRect1.right = (viewWid - m_paddingRect.right) + m_paddingRect.left;
			
			// Any change in the drawable area rebuilds every scaled bitmap.
			if((s_tmpRect1.top != m_canvasRect.top) ||
				(s_tmpRect1.left != m_canvasRect.left) ||
				(s_tmpRect1.bottom != m_canvasRect.bottom) ||
				(s_tmpRect1.right != m_canvasRect.right))
				{
				m_canvasRect.set(s_tmpRect1);
				updateCanvasSizeBasedData();
				}

			  // Canvas size hasn't been initialized!
			if(m_tableRect.left == 0)
				{
				updateCanvasSizeBasedData();
				if(m_tableRect.left == 0)
					{
					return;
					}
				}
			
			updateAbstractBackground(false);
			
			canvas.drawBitmap(m_staticBackgroundBmp,0,0,null);
			
			  // Draw blocks.
			for(s_iTmp=0;s_iTmp<9;s_iTmp++)
				{
				for(s_jTmp=0;s_jTmp<8;s_jTmp++)
					{
					blockState = m_breakTheBlocksLevel.getBlockState(s_jTmp,s_iTmp);

					if(blockState != 0)
						{
						blockTop = m_tableRect.top + (m_blockHeight * s_iTmp);
						blockLeft = m_tableRect.left + (m_blockWidth * s_jTmp);

						if(blockState == -1)
							{
							canvas.drawBitmap(m_blockXBmp,blockLeft,blockTop,null);
							}
						else
							if(blockState == 1)
								{
								canvas.drawBitmap(m_block1Bmp,blockLeft,blockTop,null);
								}
							else
								if(blockState == 2)
									{
									canvas.drawBitmap(m_block2Bmp,blockLeft,blockTop,null);
									}

						}
					}
				}
			
			  // Draw ball.
			float xCoord = m_ballPosX - (m_ballDiameter/2);
			float yCoord = m_ballPosY - (m_ballDiameter/2);

			canvas.drawBitmap(m_ballBitmap,xCoord,yCoord,null);
			
			  // Draw paddle
			s_tmpRect1.top = 0;
			s_tmpRect1.left = 0;
			s_tmpRect1.bottom = m_paddleBitmap.getHeight();
			s_tmpRect1.right = m_paddleBitmap.getWidth();

			s_tmpRect2.top = m_paddleTopY;
			s_tmpRect2.left = m_paddleCenterX - (m_paddleWidth/2);
			s_tmpRect2.bottom = m_paddleTopY + m_paddleHeight;
			s_tmpRect2.right = s_tmpRect2.left + m_paddleWidth;
			
			canvas.drawBitmap(m_paddleBitmap,s_tmpRect1,s_tmpRect2,null);
			
			  // Now render any power ups.
			for(s_iTmp=0;s_iTmp<m_powerUps.size();s_iTmp++)
				{
				  // Animate by cycling through one of our bitmaps.
				m_thisPowerUp = m_powerUps.get(s_iTmp);
				
				powerUpLeft = Math.round(m_thisPowerUp.m_xPos - (m_powerUpWidth/2));
				powerUpTop = Math.round(m_thisPowerUp.m_yPos - (m_powerUpHeight/2));
				
				  // This should be 0-3.
				timeSpace = POWERUP_BITMAP_ANIMATION_CELLS * 10;
				// Each animation cell is shown for 10 frames. For example, m_count 25 gives (25 %
				// 40) / 10 = cell 2.
				currentAnimationCell = (m_thisPowerUp.m_count % timeSpace) / 10;

				if(m_thisPowerUp.m_type == 1)
					{
					canvas.drawBitmap(m_brokenBlockBitmap,powerUpLeft,powerUpTop,null);
					}
				else
					if(m_thisPowerUp.m_type == 3)
						{
						canvas.drawBitmap(m_powerUpShortPaddleBitmap[currentAnimationCell],powerUpLeft,powerUpTop,null);
						}
					else
						if(m_thisPowerUp.m_type == 4)
							{
							canvas.drawBitmap(m_powerUpLongPaddleBitmap[currentAnimationCell],powerUpLeft,powerUpTop,null);
							}
						else
							if(m_thisPowerUp.m_type == 5)
								{
								canvas.drawBitmap(m_powerUpFastBallBitmap[currentAnimationCell],powerUpLeft,powerUpTop,null);
								}
							else
								if(m_thisPowerUp.m_type == 6)
									{
									canvas.drawBitmap(m_powerUpSlowBallBitmap[currentAnimationCell],powerUpLeft,powerUpTop,null);
									}
								else
									if(m_thisPowerUp.m_type == 7)
										{
										canvas.drawBitmap(m_powerUpExtraLifeBitmap[currentAnimationCell],powerUpLeft,powerUpTop,null);
										}
									else
										if(m_thisPowerUp.m_type == 8)
											{
											canvas.drawBitmap(m_powerUpBonusPointsBitmap[currentAnimationCell],powerUpLeft,powerUpTop,null);
											}

				  // Increment the time we have been alive.
				m_thisPowerUp.m_count++;
				}
			
			  // Let's put some text on the screen.
			s_tmpTextPaint1.set(s_tmpTextPaintClean);

			s_tmpTextPaint1.setColor(COLOR_TELNOLIO_TEXT);
			s_tmpTextPaint1.setAntiAlias(true);
			s_tmpTextPaint1.setTextSize(m_canvasRect.height()/20);
			
			if(m_gameState == STATE_PAUSE)
				{
				m_doDrawMsg = m_contextPauseMsg;
				}
			else
				if(m_gameState == STATE_LOSE_BALL)
					{
					m_doDrawMsg = m_contextLostBallMsg;
					}
				else
					if(m_gameState == STATE_WIN_LEVEL)
						{
						m_doDrawMsg = String.format("%s %d%s",m_contextWinAMsg, m_levelNumber, m_contextWinBMsg);
						}
					else
						if(m_gameState == STATE_LOSE_LEVEL)
							{
							m_doDrawMsg = String.format("%s: %d, %s: %d", m_contextLostMsg, m_levelNumber, m_contextScoreMsg, m_score);
							}
						else
							if(m_userMessage.length()>0)
								{
								m_doDrawMsg = m_userMessage;
								}
							else
								{
								  // The case of the ready message.
								m_doDrawMsg = m_contextReadyMsg;
								}
			
			  // Nothing is shown in the running state unless there is a user message.
			if((m_gameState != STATE_RUNNING) ||
                                (m_userMessage.length()>0))
				{
				int msgWidth = Math.round(s_tmpTextPaint1.measureText(m_doDrawMsg));

				// Text shrinks one size at a time until it fits in 90% of the width, stopping at
				// size 6.
				while((msgWidth > (m_canvasRect.width() - (m_canvasRect.width()/10))) && (s_tmpTextPaint1.getTextSize() > 6))
					{
					s_tmpTextPaint1.setTextSize((s_tmpTextPaint1.getTextSize() - 1));

					msgWidth =  Math.round(s_tmpTextPaint1.measureText(m_doDrawMsg));
					}
				
				float textBottomPos = m_tableRect.centerY() + s_tmpTextPaint1.getTextSize();
				
				  // Center the message horizontally.
				canvas.drawText(m_doDrawMsg,(m_canvasRect.width()/2)-(msgWidth/2),textBottomPos,s_tmpTextPaint1);
				
				if( m_gameState != STATE_RUNNING )
					{
					s_tmpTextPaint1.setTextAlign(Paint.Align.CENTER);
					s_tmpTextPaint1.setColor(COLOR_TELNOLIO_TEXT);
					s_tmpTextPaint1.setTextSize(m_canvasRect.height() / 40);
					
					textBottomPos += s_tmpTextPaint1.getTextSize() * 1.5f;
					canvas.drawText(s_ballReleaseStr1, m_tableRect.centerX(), textBottomPos, s_tmpTextPaint1);
					
					textBottomPos+= s_tmpTextPaint1.getTextSize() * 1.5f;
					canvas.drawText(s_ballReleaseStr2, m_tableRect.centerX(), textBottomPos, s_tmpTextPaint1);
					}
				}
			
			  // Draw top bar.
			s_tmpTextPaint1.setTextSize(m_paddleHeight);
			s_tmpTextPaint1.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(m_topMsg, 0, m_topMsg.length(), m_canvasRect.width()/2, 2f + s_tmpTextPaint1.getTextSize(), s_tmpTextPaint1);
			
			  // Show me the FPS?
			if( BreakTheBlocksLib.SHOW_FPS == true )
				{
				String newMsg = m_fpsAbbrevStr;

				newMsg = newMsg + m_lastFps;

				s_tmpTextPaint1.setTextAlign(Paint.Align.LEFT);
				s_tmpTextPaint1.setColor( COLOR_TELNOLIO_PINK );
				s_tmpTextPaint1.setTextSize(s_tmpTextPaint1.getTextSize() - 2);
				canvas.drawText(newMsg,m_tableRect.left,(m_tableRect.top + s_tmpTextPaint1.getTextSize()),s_tmpTextPaint1);
				}
			}
		}
	
	/**
	 * Reuses a single StringBuilder by replacing its contents.
         */
	private void generateTopMsg()
		{
		// The top bar reads: lives label, lives, level label, level, score label, score, each
		// label followed by ": " and groups separated by two spaces.
		if(	(m_topLivesMsgVal != m_lives) ||
			(m_topLevelMsgVal != m_levelNumber) ||
			(m_topScoreMsgVal != m_score) )
			{
			char[] dotArray = new char[]{ ':', ' ' };
			char[] spaceArray = new char[]{' ',' '};
			
			m_topMsg.delete(0,m_topMsg.length());

			m_topMsg.append(s_topLivesStr.toCharArray());
			m_topMsg.append(dotArray);
			m_topMsg.append( m_lives );
			m_topMsg.append(spaceArray);

			m_topMsg.append(s_topLevelStr.toCharArray());
			m_topMsg.append(dotArray);
			m_topMsg.append( m_levelNumber );
			m_topMsg.append(spaceArray);

			m_topMsg.append(s_topScoreStr.toCharArray());
			m_topMsg.append(dotArray);
			m_topMsg.append( m_score );
			}
		}

	/**
	 * Handles the {@link MotionEvent} callback.
	 * Moves the paddle with the finger and releases the ball on a double tap.
         *
         * @param event
         */
	
	public boolean doTouchEvent(MotionEvent event)
		{
		synchronized(MUTEX)
			{
			switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// The paddle follows the finger while running, or before release while the
					// ball rests on the paddle. The rest test is an exact match with the y set by
					// resetBallAndPaddle.
					if((m_gameState == STATE_RUNNING) || (m_ballPosY == (m_paddleTopY - (m_ballDiameter/2))))
					{
					  // Horizontal touch position.
					s_currentTouchPos = Math.round(event.getRawX());
					
					if(s_currentTouchPos != m_paddleCenterX)
						{
						// Bound the paddle so it won't go off the board.
                                                s_leftEdge = m_tableRect.left + (m_paddleWidth/2);
                                                s_rightEdge = m_tableRect.right - (m_paddleWidth/2);

						// Touches outside the paddle's travel range are ignored rather than
						// clamped.
						if((s_currentTouchPos >= s_leftEdge) &&
							(s_currentTouchPos <= s_rightEdge))
							{
							m_newPaddleX = s_currentTouchPos;
							}
						}
					
					// Before release the paddle and ball move at once, since updatePhysics does
					// not run. Clearing the pending values keeps a later physics step from
					// applying them again.
					if(m_gameState != STATE_RUNNING)
						{
						if(m_newPaddleX != -1)
							{
							m_paddleCenterX = m_newPaddleX;
							m_ballPosX = m_paddleCenterX;
							}

						m_newBallX = -1;
						m_newPaddleX = -1;

						drawScreen();
						}
					}
				break;
				
				case MotionEvent.ACTION_UP:
					if(m_gameState != STATE_RUNNING)
					{
					s_thisTouchUpTime = System.currentTimeMillis();
					
					  // A double tap releases the ball.
					if(s_thisTouchUpTime < (s_lastTouchUpTime + 400))
						{
						setState(STATE_RUNNING);

						if(areSoundsSupported() == true)
							{
							m_breakTheBlocksSounds.playBallReleaseSound();
							}
						}
					else
						{
						drawScreen();
						}

					s_lastTouchUpTime = s_thisTouchUpTime;
					}
					
					  // Clear saved position.
					m_newBallX = -1;
					m_newPaddleX = -1;
					break;
			}
			
		  // Event consumed.
			return true;
			}
		}

	/**
	 * Handles trackball events.
         *
         * @param event
         */
	public boolean doTrackballEvent(MotionEvent event)
		{
		synchronized (MUTEX)
			{
			int leftEdge, rightEdge, newPos, newDelta;
			
			switch(event.getAction())
				{
				case MotionEvent.ACTION_MOVE:
					if((m_gameState == STATE_RUNNING) || (m_ballPosY == (m_paddleTopY - (m_ballDiameter/2))))
					{
					
					  // Scale the trackball movement to a paddle movement.
					newDelta = Math.round(event.getX() * PADDLE_DELTA * 12f);
					
					newPos = m_paddleCenterX + newDelta;

					  // Stop at the table sides.
					leftEdge = m_tableRect.left + (m_paddleWidth/2);
					rightEdge = m_tableRect.right - (m_paddleWidth/2);

					// Unlike touch input, trackball moves are clamped to the travel range.
					if(newPos < leftEdge)
						{
						newPos = leftEdge;
						}
					else
						if(newPos > rightEdge)
							{
							newPos = rightEdge;
							}
					
					m_newPaddleX = newPos;
					
					  // Before the ball is released move the ball with the paddle.
					if(m_gameState != STATE_RUNNING)
						{
						if(m_newPaddleX != -1)
							{
							m_paddleCenterX = m_newPaddleX;
							m_ballPosX = m_paddleCenterX;
							}

						m_newBallX = -1;
						m_newPaddleX = -1;

						drawScreen();
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					if(m_gameState != STATE_RUNNING)
						{
						setState(STATE_RUNNING);

						if(areSoundsSupported() == true)
							{
							m_breakTheBlocksSounds.playBallReleaseSound();
							}
						}
					
					  // Clear saved position.
					m_newBallX = -1;
					m_newPaddleX = -1;
					break;
				default:
					break;
				}
		
		  // Event consumed.
			return true;
			}
		}

	public boolean doKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;

		synchronized(MUTEX) {
			// System keys pause the game and return false, so the system still handles them.
			if(event.isSystem() == true) {
				doPauseGame();
				retVal = false;
				}
			else
				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					  // Did we start playing yet?
					if(m_gameState == STATE_RUNNING) {
						// Before release the ball rides the paddle in 2 px steps. While running,
						// only the drift is raised, and updatePhysics applies it.
						if(Math.abs(m_paddleDelta) < (PADDLE_DELTA*2)) {
							m_paddleDelta -= 2;
							}
						retVal = true;
						}
					else
						if(m_ballPosY == (m_paddleTopY - (m_ballDiameter/2))) {
							int leftExtreme = 0;
							m_paddleCenterX -= 2;

							  // Bound the paddle so it won't go off the board.
							leftExtreme = m_tableRect.left + (m_paddleWidth/2);
							if(m_paddleCenterX < leftExtreme) {
								m_paddleCenterX = leftExtreme;
								}

							  // Clear saved position and force a screen refresh.
							m_ballPosX = m_paddleCenterX;
							m_newBallX = -1;
							m_newPaddleX = -1;
							drawScreen();

							retVal = true;
							}
					}
				else
					if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						  // Did we start playing yet?
						if(m_gameState == STATE_RUNNING) {
							if(m_paddleDelta < (PADDLE_DELTA*2)) {
								m_paddleDelta += 2;
								}
							retVal = true;
							}
						else
							if(m_ballPosY == (m_paddleTopY - (m_ballDiameter/2))) {
								int rightExtreme = 0;
								m_paddleCenterX += 2;
								rightExtreme = m_tableRect.right - (m_paddleWidth/2);

								  // Bound the paddle so it won't go off the board.
								if(m_paddleCenterX > rightExtreme) {
									m_paddleCenterX = rightExtreme;
									}

								  // Clear saved position and force a screen refresh.
								m_ballPosX = m_paddleCenterX;
								m_newBallX = -1;
								m_newPaddleX = -1;

								drawScreen();
								retVal = true;
								}
						}

			  // Report whether the event was consumed.
			return retVal;
			}
		}

	public boolean doKeyUp(int keyCode, KeyEvent event) {
		boolean retVal = false;

		synchronized(MUTEX) {
			if((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
				(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				if(m_gameState != STATE_RUNNING) {
					setState(STATE_RUNNING);

					if(areSoundsSupported() == true) {
						m_breakTheBlocksSounds.playBallReleaseSound();
						}
					}

                                 // Clear saved position.
				m_newBallX = -1;
				m_newPaddleX = -1;
				// Releasing either direction key stops the paddle drift and releases the ball if
				// it is waiting.
				m_paddleDelta = 0;

				retVal = true;
				}

			return retVal;
			}
		}

	/**
	 * Changes the game difficulty and restarts the game. Unknown values fall back to normal.
         *
         * @param gameDifficulty
         */
	public void doSetGameDifficulty(int gameDifficulty) {
		if(gameDifficulty != m_gameDifficulty) {
			synchronized(MUTEX) {
				// Only easy and hard are kept, and anything else becomes normal. Any change
				// restarts the game.
				if((gameDifficulty != BreakTheBlocksLib.DIFFICULTY_EASY) && (gameDifficulty != BreakTheBlocksLib.DIFFICULTY_HARD)) {
					m_gameDifficulty = BreakTheBlocksLib.DIFFICULTY_NORMAL;
					}
				else {
					m_gameDifficulty = gameDifficulty;
					}

				doRestartGame();
				}
			}
		}
	
	public void doSetEnableSounds(boolean bEnable) {
		m_bEnableSounds = bEnable;
		}
	
	/**
	 * @return true if a sound manager exists and sounds are enabled.
         */
	private boolean areSoundsSupported() {
		return (m_breakTheBlocksSounds != null) &&
			(m_bEnableSounds == true);
		}

	/**
	 * Changes the game state and performs the transition actions for the new state.
         */
	private void setState(int newState) {
		// Repeated requests for the same state do nothing, so no second loop task starts for
		// STATE_RUNNING. The constructor's setState(STATE_PAUSE) returns here because m_gameState
		// is already STATE_PAUSE.
		if(m_gameState == newState) {
			return;
			}

                Log.e("","called set state");
		
		synchronized(MUTEX) {
			if(newState == STATE_WIN_LEVEL) {
				System.gc();

				m_ballSpeedModifier = 1f;
				m_paddleWidthModifier = 1f;

				m_powerUps.clear();
				
				m_userMessage = "";

				  // Advance to the next level.
				m_levelNumber++;

				// Demo builds end the game after level 10. doLoseGameAction re-enters setState
				// with STATE_LOSE_LEVEL, and the return keeps this branch from then storing
				// STATE_WIN_LEVEL over it.
				if((BreakTheBlocksLib.DEMO_BUILD == true) &&
					(m_levelNumber > 10))
					{
					doLoseGameAction();
                                        return;
					} 

                                InterstitialOverlay.fetch();
				
				m_breakTheBlocksLevel.setLevel(m_levelNumber);
				
				  // New level is a place to put the ball and paddle.
				resetBallAndPaddle();
				
				generateTopMsg();
				drawScreen();

				  // Demo builds show an ad every third level.
                                if((BreakTheBlocksLib.DEMO_BUILD == true) &&
					((m_levelNumber-1) % 3 ) == 0 )
					{
					InterstitialOverlay.fetch();
                                        Log.e("","called win level");
					m_handler.sendEmptyMessage(1); // Show ad message
					}
				
				// Overwritten by the assignment of newState below. It only matters to the
				// STATE_LOSE_LEVEL test that follows, which reads m_gameState.
				m_gameState = STATE_READY;
				}

			// This tests the current state, not newState, so the full reset runs when leaving
			// STATE_LOSE_LEVEL. Score, level and lives stay intact while the lost-game screen
			// shows them, and are reset to the starting values on the next transition, such as the
			// double tap that releases the ball.
			if(m_gameState == STATE_LOSE_LEVEL) {
				  // This will put the game back to its starting configuration.
				System.gc();

				m_ballSpeedModifier = 1;
				m_paddleWidthModifier = 1;

				m_powerUps.clear();
				
				m_userMessage = "";
				
				m_score = 0;

                                Log.e("","called DEMO_BUILD level" + BreakTheBlocksLib.DEMO_BUILD);

				InterstitialOverlay.fetch();

				m_levelNumber = STARTING_LEVEL;
				m_lives = STARTING_LIVES;

				m_breakTheBlocksLevel.setLevel(m_levelNumber);

				  // New level is a place to put the ball and paddle.
				resetBallAndPaddle();
				m_gameState = STATE_READY;
				
				generateTopMsg();
				drawScreen();
				
				if(BreakTheBlocksLib.DEMO_BUILD == true)
					{
                                        Log.e("","called Lose level");
					m_handler.sendEmptyMessage(1); // Show ad message
					}
				}

			if((newState == STATE_LOSE_BALL) ||
				(newState == STATE_LOSE_LEVEL) )
				{
				// When we lose a ball let's make sure anything we picked up goes away.
				System.gc();

				m_ballSpeedModifier = 1;
				m_paddleWidthModifier = 1;

				m_userMessage = "";
				
				m_powerUps.clear();
				resetBallAndPaddle();
				}

			// This runs after every branch above, so a win still ends in STATE_WIN_LEVEL even
			// though that branch already stored STATE_READY. By then the board and level number
			// already belong to the next level.
			m_gameState = newState;

			// Resetting the physics clock keeps the first elapsed time from including the whole
			// paused period. Otherwise the ball would jump by that distance. Each transition into
			// STATE_RUNNING starts one loop task, and that task ends once the state changes.
			if(newState == STATE_RUNNING) {
				m_lastPhysicsUpdateTime = System.currentTimeMillis( );

				new RunGameLoopTask().execute();
				}
			}
		}
	
	/**
	 * Puts both the ball and paddle in their starting spot.
         */
	
	private void resetBallAndPaddle() {
		updatePaddleWidth();

		// The ball rests centered on top of the paddle and aims straight up. The exact y here is
		// what the input handlers test to detect a waiting ball.
		m_paddleCenterX = m_canvasRect.centerX();
		m_ballPosX = m_paddleCenterX;
		m_ballPosY = (m_paddleTopY - (m_ballDiameter/2));
		m_ballDirection = 90;           // It would be simple to randomize the physics. Just make the new value between like 80 and 100 degrees.
		}
	
	/**
	 * Useful for displaying messages to the player about power ups.
         *
         * @param msg
         */
	private void displayUserMessage(String msg) {
		m_userMessage = msg;

		// Power-up messages stay on screen for 1.5 seconds.
		m_clearUserMessageTime = System.currentTimeMillis() + 1500;
		}

	private void updatePaddleWidth() {
		// For example, a base of 80 gives 60 for a short paddle and 100 for a long one.
		m_paddleWidth = Math.round(m_paddleWidthBase * m_paddleWidthModifier);
		}

	public class PowerUp
		{
		  /** Draw location of the power up. */
		public float m_xPos;
		public float m_yPos;

		  /** The type of power up (the type of the block it came from). */
		public int m_type;

		  /** Number of times I was drawn for the animation. */
		public int m_count;

		public PowerUp( )
			{
			m_xPos = 0;
			m_yPos = 0;
                	m_type = 0;
			m_count = 0;
			}
		}

	private class RunGameLoopTask extends AsyncTask<Void, Void, Void>
		{
		@Override
		protected Void doInBackground( Void... params )
			{
			// This reads the state without the lock and stops after the first check that sees a
			// state other than STATE_RUNNING. It polls about every 5 ms plus the physics time.
			while( m_gameState == STATE_RUNNING )
				{
				updatePhysics();
				BreakTheBlocksLib.postRefreshScreen();
				try
					{
					Thread.sleep( 5 );
					}
				catch( Exception ex )
					{
					  // Ignore and keep looping.
					}
				}
			return null;
			}
		}

	// Class used by updatePhysics.
	public static class CollisionInfo {
	public boolean m_tbCollision; /** Did we hit on the top or bottom. */
	public boolean m_lrCollision; /** Did we hit on the left or right side. */

	public double m_distance; /** Length we traveled till this event. */
	public float m_newCenterX; /** Center of ball when the collision happened. */
	public float m_newCenterY; /** Center of ball when the collision happened. */

	public int m_colNum; /** Optionally used for block collision detection. */
	public int m_rowNum; /** Optionally used for block collision detection. */

	public CollisionInfo() {
		reset();
		}

	public void reset() {
		m_tbCollision = false;
		m_lrCollision = false;
		// -1 marks no distance. collisionHappened only checks the two flags.
		m_distance = -1; // No collision!
		m_newCenterX = 0;
		m_newCenterY = 0;
		m_colNum = 0;
                m_rowNum = 0;
		}

	public void copyFrom(CollisionInfo ci) {
		m_tbCollision = ci.m_tbCollision;
		m_lrCollision = ci.m_lrCollision;

		m_distance = ci.m_distance;
		m_newCenterX = ci.m_newCenterX;
		m_newCenterY = ci.m_newCenterY;

		m_colNum = ci.m_colNum;
		m_rowNum = ci.m_rowNum;
		}

	public boolean collisionHappened() {
		return (m_tbCollision == true) || (m_lrCollision == true);
		}
        }

	public static class SizeF
		{
		private float m_width;
		private float m_height;

		public SizeF()
			{
			m_width = 0;
			m_height = 0;
			}

		public SizeF(float width, float height)
			{
			m_width = width;
			m_height = height;
			}

		public float getWidth()
			{
			return m_width;
			}

		public float getHalfWidth()
			{
			return m_width / 2;
			}

		public void setWidth(float width)
			{
			m_width = width;
			}

		public float getHeight()
			{
			return m_height;
			}

		public float getHalfHeight()
			{
			return m_height / 2;
			}

		public void setHeight(float height)
			{
			m_height = height;
			}
		}

        public int getGameState( )
                {
                return m_gameState;
                }

        /**
         * Sets the size of the finger space below the table. Unknown values fall back to FINGER_25.
         */
	public void doSetFingerRectSize( int sz ) {
		synchronized( MUTEX ) {
			int oldFingerRectSize;

			oldFingerRectSize = m_fingerRectPercent;

			// Any value other than 0, 5 or 15 becomes 25. Bitmaps are only rebuilt when the value
			// actually changes.
			if( ( sz == FINGER_0 ) ||
				( sz == FINGER_5 ) ||
				( sz == FINGER_15 ) ) {
				m_fingerRectPercent = sz;
				} else {
					m_fingerRectPercent = FINGER_25;
				}

                        /*
                         * Call updateCanvasSizeBasedData to update the scaled bitmaps.
                         */
                         if( m_fingerRectPercent != oldFingerRectSize ) {
                                 updateCanvasSizeBasedData();
                                 }
                         }
	}
}
